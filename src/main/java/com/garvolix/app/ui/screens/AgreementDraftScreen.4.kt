package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garvolix.app.data.ListenGate
import com.garvolix.app.data.ListenSession
import com.garvolix.app.data.SettlementKind
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

// Listen stage of the draft screen: the intro texts, the restore and DEP-01
// notices, the participant roles, the recorded utterances, the hints and the
// start button.
@Composable
private fun ListenStageContent(
    s: AgreementDraftState,
    gate: ListenGate,
    vm: AgreementDraftViewModel,
    dep01Enabled: Boolean,
    listening: Boolean,
    partialText: String,
    recording: Boolean,
    onVoicePressStart: () -> Unit,
    onVoicePressStop: () -> Unit,
    onToggleVoice: () -> Unit,
    onToggleLocalRecording: () -> Unit,
) {
    val p = LocalGarvoLixPalette.current
    val active = ListenSession.participant(s.participants, s.activeSpeakerId)
    // This is the same flag as gate.blocked. It is kept separate so the enabled rule below reads
    // against it.
    val gated = gate.blocked

    Text("先记原话，不急着写成条款", color = p.ink, style = MaterialTheme.typography.headlineSmall)
    Text(
        "说错、改口、插话都没关系；App 只记谁说的，再由本人核对。",
        color = p.inkMuted,
        style = MaterialTheme.typography.bodySmall,
    )

    // Notice for a draft restored from local storage
    val restoreNotice = s.restoreNotice
    // The notice shows only when both hold. A restored draft with a null notice shows nothing, and
    // so has no restart button here.
    if (s.restoredFromLocal && restoreNotice != null) {
        PaperCard(muted = true) {
            Text("已恢复上次没完成的草稿", color = p.ink, style = MaterialTheme.typography.titleMedium)
            Text(restoreNotice, color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
            Text(
                "只保存在本机；生成文书或「重新开始」后清除。理页编辑内容不在恢复范围。",
                color = p.inkMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            SecondaryPaperButton(
                text = "重新开始（清空上次草稿）",
                onClick = vm::restartDraft,
                modifier = Modifier.fillMaxWidth().testTag("restart-session"),
            )
        }
    }

    // DEP-01: records still waiting for each participant's own OTP confirmation
    if (dep01Enabled) {
        PaperCard(muted = true) {
            Text("DEP-01 已启用：参与者本人手机号已填", color = p.sealRed, style = MaterialTheme.typography.titleSmall)
            Text(
                "还有 ${gate.pendingRecordIds.size} 条待本人 OTP 确认。可以先整理并生成草稿（draft + listening pending），" +
                    "生成后由每位参与者用本人手机号 OTP 登录确认/改口自己的原话；记录人不能代确认。草稿不是完成、不生成证明；未全部确认服务端不会完成。",
                color = p.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The card is muted until at least two participants exist, the same minimum the start button
    // requires.
    PaperCard(muted = s.participants.size < 2) {
        // Roles are asked by the document's kind.
        val isReceipt = s.docKind == "receipt"
        // docKind is matched as a plain string. Any value other than these two falls to the
        // generic agreement wording.
        val isSettle = s.docKind == "settlement_confirm"
        // 结算确认先说明双方身份，再录原话。
        if (isSettle) {
            PaperCard {
                SettlementPartyNote(p, s, vm)
            }
        }
        Text(
            when {
                isReceipt -> "这笔收条有谁？"
                isSettle -> "这笔确认有谁？"
                else -> "这份约定有谁？"
            },
            color = p.ink,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            when {
                isReceipt ->
                    "先说明谁付钱、谁收钱；App 不猜谁是谁。" +
                        "至少要有一位付款人和一位收款人（都由本人确认）。"
                // The DEPOSIT branch must stay above the plain isSettle branch. Otherwise deposit
                // settlements would get the generic payer/payee wording.
                isSettle && s.settlementKind == SettlementKind.DEPOSIT ->
                    "先说明谁退押金、谁收押金；App 不猜谁是谁。" +
                        "至少要有一位退款方和一位收款人（都由本人确认）。"
                isSettle ->
                    "先说明谁付款、谁收款（对账结果）；App 不猜谁是谁。" +
                        "至少要有一位付款人和一位收款人（都由本人确认）。"
                else ->
                    "先说明谁在场、各自身份；App 不猜谁是谁。" +
                        "至少要有一位记录人和一位在场说话人（相对方）。"
            },
            style = MaterialTheme.typography.bodySmall,
        )

        PaperCard {
            PartyRolesNote(s, isReceipt, isSettle, p, vm)
        }
        PaperCard {
            SpeakerIdentityNote(p, active, s, vm)
        }

        PaperCard(muted = true) {
            ListenSealControls(p, s, vm)
        }

        s.listenWarning?.let { HintPanel(it, warning = true) }
        s.listenHint?.let { HintPanel(it) }
        s.error?.let { HintPanel(it, warning = true) }

        if (s.records.isEmpty()) {
            HintPanel("还没有记录。每说一段，App 会先读回来问一句「我听到的是……，对吗？」")
        } else {
            Text("记录（每一条都要本人核对）", color = p.ink, style = MaterialTheme.typography.titleMedium)
            s.records.forEachIndexed { i, r ->
                RecordCard(
                    record = r,
                    index = i,
                    activeSpeakerId = s.activeSpeakerId,
                    editing = s.editingRecordId == r.id,
                    editingText = s.editingRestatement,
                    versionsExpanded = s.expandedVersionsRecordId == r.id,
                    vm = vm,
                )
            }
        }

        PaperCard {
            GateStatusNote(p, gate, s)
        }

        // 阻断原因分组
        if (gate.blocked) {
            HintPanel(gate.headline, warning = true)
            gate.reasons.forEach { r -> HintPanel("· $r", warning = true) }
            Text(
                if (dep01Enabled) "DEP-01 草稿模式：仍可先整理并生成草稿（draft），生成后由参与者本人 OTP 确认；未确认不能完成/生成证明。"
                else "确认后才能整理。",
                color = p.inkMuted, style = MaterialTheme.typography.bodySmall,
            )
        }

        // While the gate blocks, the button stays enabled only in DEP-01 draft mode, and only with
        // at least one record and at least two participants. Without DEP-01, a blocked gate always
        // disables it. A running organize pass (busyAi) disables it in every case.
        PrimarySealButton(
            text = when {
                // busyAi is checked first, so the busy label wins over the DEP-01 draft label.
                s.busyAi -> "正在整理…"
                dep01Enabled && gate.blocked -> "开始整理（生成草稿，待本人 OTP 确认）"
                else -> "开始整理"
            },
            onClick = vm::startOrganize,
            modifier = Modifier.testTag("start-organize"),
            enabled = !s.busyAi && (!gated || (dep01Enabled && s.records.isNotEmpty() && s.participants.size >= 2)),
        )
    }
}
