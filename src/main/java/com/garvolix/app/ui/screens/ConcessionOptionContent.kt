/*
 * Renders one concession option for the active clause as a block of Compose content: a title, an
 * optional critical hint, tagged detail blocks, the original and proposed clause texts, and
 * apply/undo buttons. The class only stores its inputs; calling the instance emits the content
 * into whatever layout the caller wraps around it. Both button clicks go to the view model with
 * the active clause's id. Both buttons read concessionBusy from the shared UI state on each
 * recomposition.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.AiClause
import com.garvolix.app.data.AiConcessionOption
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

/** 让步方案与「选用 / 撤销」操作区 */
internal class ConcessionOptionContent(
    private val opt: AiConcessionOption,
    private val isMaterial: Boolean,
    private val palette: GarvoLixPalette,
    private val originalText: String,
    private val activeClause: AiClause,
    private val viewModel: AgreementDetailViewModel,
    private val state: State<AgreementDetailUiState>,
) {
    /**
     * As an operator, invoke lets a composable caller draw the option by writing instance().
     */
    @Composable
    operator fun invoke() {
        // The type code is appended only when non-blank: label "A", title "Pay later" and typeCode
        // "T1" give "A · Pay later [T1]", and a blank typeCode gives "A · Pay later".
        Text(
            text = opt.label + " · " + opt.title +
                if (opt.typeCode.isNotBlank()) " [${opt.typeCode}]" else "",
            style = MaterialTheme.typography.titleSmall,
            color = if (isMaterial) palette.sealRed else palette.ink,
        )
        if (isMaterial) {
            HintPanel(
                text = "重大变更提示：涉及金额或核心对价调整，选用后需双方重新单独确认并建议律师复核。",
                isCritical = true,
            )
        }
        // The three party fields are joined into one line, so their labels still show when a field
        // is empty.
        ConcessionTagBlock(tag = "让步方", content = opt.concessionParty + "（受益方：" + opt.beneficiary + " · 成本：" + opt.costBearer + "）")
        ConcessionTagBlock(tag = "对方得到", content = opt.counterpartyGets)
        ConcessionTagBlock(tag = "我方风险或成本", content = opt.myRiskOrCost)
        ConcessionTagBlock(tag = "法律提示", content = opt.legalHint)
        // Only this block is dropped when blank; the blocks above always render.
        if (opt.whyMayClose.isNotBlank()) {
            ConcessionTagBlock(tag = "促成原因", content = opt.whyMayClose)
        }
        HorizontalDivider()
        Text("原条款与调整后条款差异对比", style = MaterialTheme.typography.labelMedium, color = palette.ink)
        Text(
            "差异摘要：${opt.diffSummary}",
            style = MaterialTheme.typography.bodySmall,
            color = palette.sealRedDark,
        )
        // The original text comes from the constructor, not from opt, so the caller decides what
        // is shown as unchanged.
        Text(
            "原条款（保持）：$originalText",
            style = MaterialTheme.typography.bodySmall,
            color = palette.inkMuted,
        )
        Text(
            "调整后条款：${opt.proposedText}",
            style = MaterialTheme.typography.bodySmall,
            color = palette.pineGreen,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The test tag embeds optionId so each option's apply button can be found separately.
            PrimarySealButton(
                text = "选用此方案（更新条款）",
                onClick = {
                    viewModel.applyConcession(activeClause.id, opt)
                },
                modifier = Modifier
                    .weight(1f)
                    .testTag("concession-apply-${opt.optionId}"),
                enabled = !state.value.concessionBusy,
            )
        }
        // Undo is offered only when the clause has a non-null originalContent to restore.
        if (activeClause.originalContent != null) {
            SecondaryPaperButton(
                text = "撤销恢复原条款",
                onClick = { viewModel.undoConcession(activeClause.id) },
                enabled = !state.value.concessionBusy,
            )
        }
    }
}
