/*
 * Renders the settlement-organize stage of an agreement draft as one column of cards, reading
 * everything from the passed AgreementDraftState and sending every user action to
 * AgreementDraftViewModel. The stage has two layouts, deposit refund and goods settlement, chosen
 * from s.settlementKind. The visible facts come from SettlementEvidence, which extracts them from
 * s.records. Blockers come from vm.settlementBlockers(), which both lists what is still missing
 * and gates the completion button. The private helpers read colours from LocalGarvoLixPalette and
 * show one fact line, one evidence block, or one payment-method candidate.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.DraftSources
import com.garvolix.app.data.MethodCandidate
import com.garvolix.app.data.SettlementEvidence
import com.garvolix.app.data.SettlementFact
import com.garvolix.app.data.SettlementKind
import com.garvolix.app.data.SourceKind
import com.garvolix.app.data.SourceTag
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * 结算整理阶段：把原话整理成结算确认或押金退还确认的核心事实，每项事实都带来源。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettlementOrganizeStageContent(
    s: AgreementDraftState,
    p: GarvoLixPalette,
    vm: AgreementDraftViewModel,
    onCreated: (String) -> Unit,
) {
    // Every kind other than DEPOSIT falls into the goods-settlement branches below, so a new
    // SettlementKind would get the goods layout unless this check changes.
    val isDeposit = s.settlementKind == SettlementKind.DEPOSIT
    val docTitle = if (isDeposit) "押金退还确认" else "结算确认"
    // Blockers are split only for display: core ones are counted and listed in red, and the rest
    // are named as recorder fill-ins. The complete button still checks the full list, so either
    // kind keeps it disabled.
    val blockers = vm.settlementBlockers()
    val coreBlockers = blockers.filter { it.needsConfirmation }
    val fillBlockers = blockers.filterNot { it.needsConfirmation }
    val confirmedPeople = DraftSources.confirmedPeople(s.records, s.participants)
    // Extraction is remembered with s.records as its key, so it runs again only when the records
    // list changes; nonCore on the next line is recomputed on every recomposition.
    val facts = remember(s.records) { SettlementEvidence.extract(s.records) }
    val nonCore = SettlementEvidence.nonCoreItems(s.settlementKind, facts)
    // The payer is the first participant marked as recorder, and the payee is the first one not
    // marked. With no such participant a placeholder text is shown instead, and any extra
    // non-recorders are not shown here.
    val payer = s.participants.firstOrNull { it.isRecorder }
    val payee = s.participants.firstOrNull { !it.isRecorder }
    // Reference candidates are dropped before listing and counting, so they never appear as
    // selectable amounts and never add to the "several statements" count.
    val amountCandidates = s.amountCandidates.filterNot { it.isReference }
    // Any of three signals marks the amount as resolved: a chosen candidate id, the manual flag,
    // or a record carrying chosenAmountCents. For example, with two candidates, none chosen,
    // manual false and no chosen cents, this is false: the tag below is NEEDS_CONFIRM and the
    // warning reads "金额有 2 种说法".
    val amountResolved = s.amountChoiceId != null || s.amountManual || (s.records.any { it.chosenAmountCents != null })

    Text("整理成$docTitle（只确认事实，不写合同）", color = p.ink, style = MaterialTheme.typography.headlineSmall)
    Text(
        if (isDeposit) "每一项都要能回到原话；App 不替你下结论，本确认只结清押金。" else "每一项都要能回到原话；已付/剩余按原话分列，App 不替你下结论。",
        color = p.inkMuted,
        style = MaterialTheme.typography.bodySmall,
    )

    // The restore card needs both the flag and a notice text; a restored draft without a notice
    // shows no card.
    if (s.restoredFromLocal && s.restoreNotice != null) {
        PaperCard(emphasized = true) {
            Text("已恢复上次没完成的草稿", color = p.ink, style = MaterialTheme.typography.titleMedium)
            Text(s.restoreNotice, color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
            SecondaryPaperButton(
                "重新开始（清空上次草稿）",
                onClick = { vm.restartFromScratch() },
                modifier = Modifier.fillMaxWidth().testTag("restart-session"),
            )
        }
    }

    PaperCard {
        Text("确认单类型", color = p.ink, style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips hold no local state: selection is derived from isDeposit, and a tap only
            // calls setSettlementKind, so the switch shows once the new state flows back in s.
            FilterChip(
                selected = !isDeposit,
                onClick = { vm.setSettlementKind(SettlementKind.GOODS) },
                label = { Text("阶段结算") },
            )
            FilterChip(
                selected = isDeposit,
                onClick = { vm.setSettlementKind(SettlementKind.DEPOSIT) },
                label = { Text("押金退还") },
            )
        }
    }

    PaperCard(emphasized = true) {
        Text(
            "已确认：$confirmedPeople 人 · 核心事实待确认：${coreBlockers.size} 项",
            color = p.ink,
            style = MaterialTheme.typography.titleMedium,
        )
        if (fillBlockers.isNotEmpty()) {
            Text("记录人还要填：${fillBlockers.joinToString("、") { it.title }}", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
        }
    }

    PaperCard {
        Text("${docTitle}核心事实（每项有来源）", color = p.ink, style = MaterialTheme.typography.titleMedium)
        // Only the label changes with the kind; the payer is still the recorder participant in
        // both layouts.
        SettlementFactLine(if (isDeposit) "退款方" else "付款人", payer?.name ?: "还没建立", "来源：参与者 · 发起人本人（记录人）")
        SettlementFactLine(
            "收款人",
            payee?.name ?: "还没建立收款人",
            if (payee != null) "来源：参与者 · 收款人本人（相对方）" else "来源：还没添加收款人",
            warn = payee == null,
        )
        Text(if (isDeposit) "押金退还金额" else "本期结算金额", color = p.inkSoft, style = MaterialTheme.typography.labelMedium)
        // With no candidates, the resolved and "several statements" lines are not shown at all,
        // because both sit in the else branch. The manual amount field below is still shown.
        if (amountCandidates.isEmpty()) {
            Text("原话里还没听到能确定的金额（核心事实，完成前必须补）。", color = p.sealRed, style = MaterialTheme.typography.bodySmall)
        } else {
            amountCandidates.forEach { c ->
                val picked = s.amountChoiceId == c.id
                AmountCandidateRow(
                    candidate = c,
                    selected = picked,
                    onSelect = { vm.chooseAmountCandidate(c) },
                    testTag = "amount-candidate-${c.cents}",
                )
            }
            // If the amount is unresolved and there is exactly one candidate, neither branch
            // matches and no status line is shown.
            if (amountResolved) {
                Text("当前金额：${s.amountYuan} 元（已选定；旧说法保留可查）", color = p.pineGreen, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
            } else if (amountCandidates.size > 1) {
                Text("金额有 ${amountCandidates.size} 种说法，请双方各自核对后确认（记录哪一个算数；本人操作，不代表身份已验证）（App 不替你选）。", color = p.sealRed, style = MaterialTheme.typography.bodySmall)
            }
        }
        val amtTag = SourceTag(
            if (amountResolved) SourceKind.ORIGINAL_CONFIRMED else SourceKind.NEEDS_CONFIRM,
            if (amountResolved) "来源：原话金额（本人已选定）" else "来源：原话里有多个说法，还没确认",
        )
        // expandedTagKey holds a single key, so at most one source tag on the screen is expanded
        // at a time; toggleTag receives the same key the line compares against.
        SourceTagLine("settlement-amount", amtTag, expanded = s.expandedTagKey == "settlement-amount", onToggle = { vm.toggleTag("settlement-amount") })
        // The decimal keyboard is only an input hint; nothing here filters the text, so
        // vm.updateAmount gets the raw string.
        OutlinedTextField(value = s.amountYuan, onValueChange = vm::updateAmount, modifier = Modifier.fillMaxWidth().testTag("draft-amount"), label = { Text("金额（元）") }, placeholder = { Text("例如 1200") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))

        // Each evidence block gets its own tag prefix, which keeps expand keys from different
        // blocks apart even when they cite the same record.
        if (isDeposit) {
            SettlementEvidenceBlock("押金原额（原话）", facts.depositAmount, s, vm, "settlement-deposit-amount")
            SettlementEvidenceBlock("退还依据（只能记双方原话，App 不替你下结论）", facts.depositBasis, s, vm, "settlement-deposit-basis")
            SettlementEvidenceBlock("退款日期（核心事实）", facts.refundDate, s, vm, "settlement-refund-date")
            SettlementEvidenceBlock("退款方式（原路退回/双方确认）", facts.refundMethod, s, vm, "settlement-refund-method")
            SettlementEvidenceBlock("结清范围（只结清押金）", facts.scope, s, vm, "settlement-scope")
        } else {
            SettlementEvidenceBlock("对应供货批次（核心事实）", facts.batch, s, vm, "settlement-batch")
            SettlementEvidenceBlock("已付金额（核心事实，必须分列）", facts.paid, s, vm, "settlement-paid")
            SettlementEvidenceBlock("剩余未付（核心事实，必须分列）", facts.remaining, s, vm, "settlement-remaining")
            SettlementEvidenceBlock("剩余尾款到期日（核心事实）", facts.dueDate, s, vm, "settlement-due-date")
            SettlementEvidenceBlock("对账依据（本期对账，不重复计算）", facts.reconciliation, s, vm, "settlement-reconciliation")
        }
        // The deposit layout replaces the free-text method field with radio options built from
        // records and method candidates, remembered per change of either input.
        if (isDeposit) {
            // 退款方式的几段说法并列展示，不自动归一；只有本人明确选定的那一项算数。
            val methodOptions = remember(s.records, s.methodCandidates) { SettlementEvidence.refundMethodOptions(s.records, s.methodCandidates) }
            Text("退款方式（退回路径 + 原支付方式，两段并列）", color = p.inkSoft, style = MaterialTheme.typography.labelMedium)
            Text(
                "原话里有两段说法（R1 原支付方式 / R4 退回路径）。App 不自动选，也不把两者等同；请本人在下面明确选定最终方式，未选定不能完成。",
                color = p.sealRed,
                style = MaterialTheme.typography.bodySmall,
            )
            if (methodOptions.isEmpty()) {
                Text("原话里还没听到可确认的退款方式（核心事实，完成前必须补）。", color = p.sealRed, style = MaterialTheme.typography.bodySmall)
            } else {
                methodOptions.forEach { option ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                        // An option shows as selected only when the method is confirmed and its id
                        // matches, so a methodChoiceId without confirmation leaves every radio
                        // empty.
                        RadioButton(
                            selected = s.settlementMethodConfirmed && s.methodChoiceId == option.id,
                            onClick = { vm.chooseSettlementRefundMethod(option.id, option.label) },
                            modifier = Modifier.testTag("refund-method-${option.id}"),
                        )
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                option.label + if (s.settlementMethodConfirmed && s.methodChoiceId == option.id) "（本人已选定）" else "",
                                color = p.ink,
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                            )
                            Text(option.sourceNote, color = p.inkMuted, style = MaterialTheme.typography.labelSmall)
                            // Once a choice is confirmed, every other option keeps showing and is
                            // marked as a statement that is not adopted.
                            if (s.settlementMethodConfirmed && s.methodChoiceId != option.id) {
                                Text("另一说法（未采用，保留可查）", color = p.inkMuted, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
            // The read-back text uses s.method only after confirmation; before that it says "未选定",
            // whatever s.method holds.
            if (s.settlementMethodConfirmed) {
                Text("当前退款方式：${s.method}（本人已明确选定，双方确认时按此读回）", color = p.pineGreen, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
            } else {
                Text("还没有本人明确选定退款方式（完成前必须选定，只能先存草稿）。", color = p.sealRed, style = MaterialTheme.typography.bodySmall)
            }
            Text(
                "读回给双方时会包含方式：" + (if (s.settlementMethodConfirmed) s.method else "未选定"),
                color = p.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text("支付方式", color = p.inkSoft, style = MaterialTheme.typography.labelMedium)
            // The goods layout offers the candidates and the editable text field side by side.
            // Both feed s.method, and the read-back falls back to "未写明" when it is blank.
            s.methodCandidates.forEach { c ->
                MethodCandidateRow(candidate = c, selected = s.methodChoiceId == c.id, onClick = { vm.chooseMethodCandidate(c) })
            }
            Text("读回给双方时会包含方式：${s.method.ifBlank { "未写明" }}", color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(value = s.method, onValueChange = vm::updateMethod, modifier = Modifier.fillMaxWidth().testTag("draft-method"), label = { Text("支付方式") })
        }
    }

    // This card lists only the needsConfirmation blockers. Fill-in blockers appear in the summary
    // card above, yet they still disable completion.
    if (coreBlockers.isNotEmpty()) {
        PaperCard(emphasized = true) {
            Text("完成前必须处理（${coreBlockers.size} 项）", color = p.sealRed, style = MaterialTheme.typography.titleMedium)
            coreBlockers.forEach { rule ->
                Text("· ${rule.title}", color = p.sealRed, style = MaterialTheme.typography.bodyMedium)
                Text(rule.detail, color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
            }
            Text("这些没写清/没确认前只能先存草稿，不能完成。", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
        }
    }

    PaperCard {
        Text("未写明（推荐补充）", color = p.ink, style = MaterialTheme.typography.titleMedium)
        // Non-core items are shown for information only; they take no part in the enabled state of
        // either button.
        nonCore.forEach { item ->
            Text("· ${item.text}", color = p.inkSoft, style = MaterialTheme.typography.bodyMedium)
            Text("  ${item.status}", color = p.inkMuted, style = MaterialTheme.typography.labelSmall)
        }
        Text("以上不影响完成；未写明的事项不会被当作已处理，也不会写成确认结论。", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
    }

    PaperCard {
        Text("记录人填写（生成确认单需要）", color = p.ink, style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(value = s.title, onValueChange = vm::updateTitle, modifier = Modifier.fillMaxWidth().testTag("draft-title"), label = { Text("${docTitle}标题") })
        if (s.title.isBlank()) {
            Text("还没填：需要你按原话概括填写，App 不替你编。", color = p.sealRed, style = MaterialTheme.typography.bodySmall)
        }
        OutlinedTextField(value = s.reason, onValueChange = vm::updateReason, modifier = Modifier.fillMaxWidth().testTag("draft-reason"), label = { Text("整理说明（单方）") }, minLines = 2)
        if (s.reason.isBlank()) {
            Text("还没填：需要你照原话概括填写，App 不替你说。", color = p.sealRed, style = MaterialTheme.typography.bodySmall)
        }
    }

    // The error stays visible until the view model clears s.error.
    s.error?.let { HintPanel(it, true) }

    PaperCard(emphasized = true) {
        Text("完成方式：远程确认（对方 H5 手机号验证）", color = p.ink, style = MaterialTheme.typography.titleMedium)
        Text(
            "确认单只能远程完成：生成后把链接发给对方本人 → 对方在自己手机用手机号验证并在 H5 本人确认 → 再由你在本页确认 → 服务端返回完成并生成证明后才显示完成。",
            color = p.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        if (!isDeposit) {
            Text(
                "结算确认不允许一部手机当面完成，只走远程路径。",
                color = p.sealRed,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "完成文案按确认单类型区分；不写合同类或结论类话术。",
            color = p.inkMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        // Completion calls submit with requireComplete = true and is enabled only when no blocker
        // of either kind remains and no save is running; onCreated is passed through unchanged.
        PrimarySealButton(
            if (isDeposit) "生成押金退还确认并进入远程确认" else "生成结算确认并进入远程确认",
            onClick = { vm.submit(requireComplete = true, onCreated = onCreated) },
            enabled = blockers.isEmpty() && !s.busySave,
            modifier = Modifier.testTag("settlement-complete"),
        )
        // Saving a draft needs no blocker to be cleared, only that no save is running, and the
        // label changes while busySave is true.
        SecondaryPaperButton(
            if (s.busySave) "保存中…" else "先存草稿，等确认齐了再完成",
            onClick = { vm.submit(requireComplete = false, onCreated = onCreated) },
            enabled = !s.busySave,
            modifier = Modifier.testTag("save-draft"),
        )
    }
}

/**
 * Shows one fact as a row, with the label on the left and the value above its source note on the
 * right; warn turns the value red to mark a missing participant.
 */
@Composable
private fun SettlementFactLine(label: String, value: String, source: String, warn: Boolean = false) {
    val p = LocalGarvoLixPalette.current
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = p.inkMuted, style = MaterialTheme.typography.bodyMedium)
        Column(horizontalAlignment = Alignment.End) {
            Text(value, color = if (warn) p.sealRed else p.ink, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
            Text(source, color = p.inkMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Shows every extracted fact of one kind with its own source tag. The tag kind is always
 * ORIGINAL_CONFIRMED, and its text is built from the fact's sourceLabel.
 */
@Composable
private fun SettlementEvidenceBlock(label: String, facts: List<SettlementFact>, s: AgreementDraftState, vm: AgreementDraftViewModel, tagKey: String) {
    val p = LocalGarvoLixPalette.current
    Text(label, color = p.inkSoft, style = MaterialTheme.typography.labelMedium)
    if (facts.isEmpty()) {
        Text("未写明（核心事实，完成前必须补）", color = p.sealRed, style = MaterialTheme.typography.bodySmall)
        // An empty list shows the red "not written" notice and returns early, so no tag lines are
        // emitted for this block.
        return
    }
    facts.forEach { f ->
        Text(f.text, color = p.ink, style = MaterialTheme.typography.bodyMedium)
        val tag = SourceTag(SourceKind.ORIGINAL_CONFIRMED, "来源：${f.sourceLabel}")
        // The expand key joins the block prefix with the record id; for example, prefix
        // "settlement-paid" and record id r3 give "settlement-paid-r3". Two facts from the same
        // record in one block therefore share a key and expand together.
        SourceTagLine("$tagKey-${f.recordId}", tag, expanded = s.expandedTagKey == "$tagKey-${f.recordId}", onToggle = { vm.toggleTag("$tagKey-${f.recordId}") })
    }
}

// 一个支付方式候选：单选按钮、方式本身和最多 4 条来源。
@Composable
private fun MethodCandidateRow(candidate: MethodCandidate, selected: Boolean, onClick: () -> Unit) {
    val p = LocalGarvoLixPalette.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The test tag is built from the candidate id; the screen's own test tags for amounts use
        // cents instead.
        RadioButton(selected = selected, onClick = onClick, modifier = Modifier.testTag("method-candidate-${candidate.id}"))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                candidate.method + if (selected) "（已选定）" else "",
                color = p.ink,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            )
            candidate.sources.take(4).forEach { src ->
                Text("· ${src.label}", color = p.inkMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
