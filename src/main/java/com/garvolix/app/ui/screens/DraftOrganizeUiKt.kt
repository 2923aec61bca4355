package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.garvolix.app.data.AmountEvidence
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.theme.GarvoLixPalette

// 金额区：候选列表、参考信息、当前版本说明和金额输入框
@Composable
private fun AmountSection(s: AgreementDraftState, p: GarvoLixPalette, vm: AgreementDraftViewModel) {
    val distinct = AmountEvidence.distinctCount(s.amountCandidates)
    // 已选定某个候选，或记录人已手填
    val amountResolved = s.amountChoiceId != null || s.amountManual
    // 原话是否出现过金额改口，且本人还没选定哪个版本为准
    val versionPending = s.records.any { it.needsAmountVersionChoice } && !amountResolved
    PaperCard {
        Text("金额", style = MaterialTheme.typography.titleMedium, color = p.ink)
        if (amountResolved) {
            val chosen = s.amountCandidates.firstOrNull { it.id == s.amountChoiceId }
            // A record whose chosenAmountCents equals the chosen candidate's cents means the
            // speaker picked it in 「听」. With no matching candidate, as after a manual entry, this
            // is false and the text falls back to amountYuan.
            val listenPicked = chosen?.let { c -> s.records.any { it.chosenAmountCents == c.cents } } ?: false
            val label = if (listenPicked) "本人选定当前版本：" else "已明确选定当前版本："
            Text(
                label + (chosen?.display ?: "${s.amountYuan} 元") + if (listenPicked) "（在「听」里由本人选定）" else "（理页明确选定）",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = p.pineGreen,
            )
            // The chosen version counts as one of the distinct amounts, so 3 distinct gives 2
            // others. The floor keeps a manual entry with no candidates at 0 instead of -1.
            val others = (distinct - 1).coerceAtLeast(0)
            if (others > 0) {
                Text(
                    "原话里另有 $others 个金额说法（含分摊/旧版），" +
                        "App 不会替你判断用途；旧版已保留可查。",
                    style = MaterialTheme.typography.bodySmall,
                    color = p.inkMuted,
                )
            }
        } else if (distinct > 1) {
            Text(
                "金额有 $distinct 个说法，App 没有替你选",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = p.sealRed,
            )
        }
        if (versionPending) {
            // 有原话改口但本人没选版本 → 当前版本未定
            Text(
                "还有改口没选定：「以哪一版为准」要由说话人本人在「听」里点，记录人不能替他选。",
                style = MaterialTheme.typography.bodySmall, color = p.sealRed,
            )
            Text(
                "当前版本：还没选（待确认以哪一版为准）",
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                color = p.sealRed,
            )
        }

        if (s.amountCandidates.isEmpty()) {
            Text(
                "原话里没听到能确定的金额，先空着；之后请让本人补说再确认。",
                style = MaterialTheme.typography.bodySmall, color = p.inkMuted,
            )
        } else {
            // 可选定的金额候选
            val selectable = s.amountCandidates.filter { !it.isReference }
            // 参考价候选：只展示，不可选
            val reference = s.amountCandidates.filter { it.isReference }
            selectable.forEach { c ->
                AmountCandidateRow(
                    candidate = c,
                    selected = s.amountChoiceId == c.id,
                    onSelect = remember(vm, c) { { vm.chooseAmountCandidate(c) } },
                    testTag = "amount-candidate-${c.cents}",
                )
            }
            if (reference.isNotEmpty()) {
                Text(
                    "原话里的参考信息（如购买价/原价/“约”值；不计入金额版本，未核实）：",
                    style = MaterialTheme.typography.bodySmall, color = p.inkMuted,
                )
                reference.forEach { c ->
                    val note = c.sources.mapNotNull { it.note }.distinct().joinToString("；").ifBlank { "参考信息" }
                    Text(
                        "· ${c.display} —— $note",
                        style = MaterialTheme.typography.labelSmall, color = p.inkMuted,
                        modifier = Modifier.testTag("amount-reference-${c.cents}"),
                    )
                }
            }
        }

        SourceTagLine("amount", amountSourceTag(s), s.expandedTagKey == "amount",
            remember(vm) { { vm.toggleTag("amount") } })

        OutlinedTextField(
            value = s.amountYuan,
            onValueChange = remember(vm) { { v: String -> vm.setAmountYuan(v) } },
            label = { Text("金额（元）") },
            placeholder = { Text("0.00") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth().testTag("draft-amount"),
        )
        // 显示「当前版本」状态，区分已选定 / 手填 / 在「听」里选定 / 还没选
        val versionStatus = when {
            // Order matters: an explicit choice wins over a manual entry, which wins over a pick
            // made in 「听」.
            s.amountChoiceId != null -> "当前版本：${s.amountYuan} 元（已明确选定，旧版/参考价已保留可查）"
            s.amountManual -> "当前版本：${s.amountYuan} 元（记录人手填，还没有本人确认）"
            s.records.any { it.chosenAmountCents != null } -> "当前版本：${s.amountYuan} 元（本人在「听」里已选定）"
            else -> "当前版本：还没选"
        }
        Text(versionStatus, style = MaterialTheme.typography.labelSmall, color = p.inkMuted)
    }
}
