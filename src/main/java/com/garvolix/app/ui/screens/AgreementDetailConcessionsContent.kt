/*
 * Renders the concessions panel of an agreement detail screen. The user picks a negotiable clause,
 * a viewpoint and an optional demand, then asks the view model to generate concession options for
 * that clause. The chips and the text field only write into state holders owned by the caller.
 * Results come back through uiState and are drawn only when their target clause id equals the
 * active clause's id. Either way, a fixed AI disclaimer closes the panel.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.Agreement
import com.garvolix.app.data.AiClause
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.theme.GarvoLixPalette

@Composable
internal fun ColumnScope.ConcessionsPanelContent(
    palette: GarvoLixPalette,
    vm: AgreementDetailViewModel,
    ag: Agreement,
    activeClause: AiClause,
    originalText: String,
    negotiableClauses: List<AiClause>,
    selectedClauseId: MutableState<String>,
    viewParty: MutableState<String>,
    demandNote: MutableState<String>,
    uiState: State<AgreementDetailUiState>,
) {
    Text(
        text = "AI 实体条款让步建议（R15）",
        color = palette.ink,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        text = "原意不变，只给出可量化对价与风险成本的实体让步方案；选不选用由您决定。",
        color = palette.inkMuted,
        style = MaterialTheme.typography.bodySmall,
    )

    Text(
        text = "1) 选择需要协商的条款",
        color = palette.inkMuted,
        style = MaterialTheme.typography.labelMedium,
    )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The highlight compares against activeClause.id, not selectedClauseId.value, so the chip
        // shown as selected always follows the clause the caller passes in.
        NegotiableClauseChips(negotiableClauses, activeClause, selectedClauseId)
    }

    PaperCard {
        ActiveClauseCardContent(activeClause, palette, vm, uiState)
    }

    Text(
        text = "2) 视角与可选诉求",
        color = palette.inkMuted,
        style = MaterialTheme.typography.labelMedium,
    )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ViewPartyChips(viewParty)
    }
    // The field writes demandNote on every keystroke, and the click handler below reads
    // demandNote.value at click time, so the request carries the latest text.
    val demandValue = demandNote.value
    OutlinedTextField(
        value = demandValue,
        onValueChange = { demandNote.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("concessions-demand-input"),
        label = {
            Text("可选：本方想要什么")
        },
        singleLine = true,
    )

    // Both the label and enabled read concessionBusy, so no second request can start while one is
    // pending. The clause text sent is originalText, not activeClause.content.
    PrimarySealButton(
        text = if (uiState.value.concessionBusy) "生成让步方案中…" else "生成让步方案",
        onClick = {
            vm.generateConcessions(
                clauseId = activeClause.id,
                clauseTitle = activeClause.title,
                clauseText = originalText,
                demandNote = demandNote.value,
                viewParty = viewParty.value,
                amountCents = ag.amountCents,
            )
        },
        modifier = Modifier.testTag("concessions-generate"),
        enabled = !uiState.value.concessionBusy,
    )

    // The error is shown whenever one is set, whatever clause is active.
    uiState.value.concessionError?.let { msg ->
        ErrorBox(
            text = msg,
            onDismiss = { },
        )
    }

    val concession = uiState.value.concessionResult
    // Only show a result that was generated for the clause currently selected.
    if (concession != null && uiState.value.concessionTargetClauseId == activeClause.id) {
        // A blocked result replaces all options with a single warning panel. A null blockReason
        // falls back to the fixed text.
        if (concession.blocked) {
            HintPanel(
                text = concession.blockReason ?: "该条款涉及法定强制保护，平台不能生成免除或放弃方案，建议咨询执业律师。",
                isWarn = true,
            )
        } else {
            // A null, empty or whitespace-only tip shows nothing.
            concession.fairnessTip?.let { tip ->
                if (tip.isNotBlank()) {
                    HintPanel(text = tip, isWarn = false)
                }
            }
            concession.options.forEach { opt ->
                val warn = opt.materialChange || opt.riskLevel == "strong_warn"
                // An option gets the warning card style if either flag holds. For example,
                // materialChange false with riskLevel "strong_warn" still gives warn = true.
                PaperCard(isWarn = warn) {
                    // ConcessionOptionContent is called with these arguments, and the trailing ()
                    // then invokes what it returns inside the card.
                    ConcessionOptionContent(opt, warn, palette, originalText, activeClause, vm, uiState)()
                }
            }
        }
        // The result's own disclaimer is added on a new line only when it is not blank. Otherwise
        // the text matches the branch below.
        HintPanel(
            text = (
                "AI 免责声明：以上让步方案由 AI 辅助整理，仅供参考，不替代执业律师意见，不构成法律意见；" +
                    "选用后需双方重新核对并各自确认。" +
                    (concession.disclaimer.takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty())
                ),
            isWarn = false,
        )
    } else {
        // Reached when there is no result, or the result was made for another clause, so a stale
        // answer never shows under a newly selected clause.
        HintPanel(
            text = (
                "AI 免责声明：以上让步方案由 AI 辅助整理，仅供参考，不替代执业律师意见，不构成法律意见；" +
                    "选用后需双方重新核对并各自确认。"
                ),
            isWarn = false,
        )
    }
}

/** One chip per negotiable clause; tapping a chip selects that clause. */
@Composable
private fun NegotiableClauseChips(
    negotiableClauses: List<AiClause>,
    activeClause: AiClause,
    selectedClauseId: MutableState<String>,
) {
    // An empty list renders no chips at all.
    negotiableClauses.forEach { clause ->
        FilterChip(
            selected = clause.id == activeClause.id,
            onClick = { selectedClauseId.value = clause.id },
            label = { Text(clause.title) },
        )
    }
}

/** The selected clause as it stands now, with the concession it carries, if any. */
@Composable
private fun ColumnScope.ActiveClauseCardContent(
    activeClause: AiClause,
    palette: GarvoLixPalette,
    vm: AgreementDetailViewModel,
    uiState: State<AgreementDetailUiState>,
) {
    Text(text = activeClause.title, color = palette.ink, style = MaterialTheme.typography.titleSmall)
    Text(text = activeClause.content, color = palette.inkSoft, style = MaterialTheme.typography.bodySmall)
    // The applied-concession line appears only when the clause carries a label.
    activeClause.concessionLabel?.let {
        Text(text = "已选用让步方案：$it", color = palette.sealRedDark, style = MaterialTheme.typography.labelSmall)
    }
}

/** Chooses whose side the suggestions are written for. */
@Composable
private fun ViewPartyChips(viewParty: MutableState<String>) {
    // The keys, not the labels, are stored in viewParty and later sent as viewParty to
    // generateConcessions. If viewParty holds any other value, neither chip is selected.
    listOf("initiator" to "发起方视角", "counterparty" to "对方视角").forEach { (key, label) ->
        FilterChip(
            selected = viewParty.value == key,
            onClick = { viewParty.value = key },
            label = { Text(label) },
        )
    }
}
