/*
 * Renders the body of one sign-off event card from an AiSignoffEventView, taking the busy flag and
 * draft reservation text from AiSignoffState and sending every user action to AiSignoffViewModel.
 * Layout runs top to bottom: a header, then the material list with a per-item confirm button, then
 * (only while the viewer is the signer and the status is not terminal) a reservation field with
 * sign and decline buttons, then result text chosen by status and event type. state.busy disables
 * every action button, so no second request starts while one is in flight. The close button clears
 * the open event.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.AiSignoffEventView
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

/** 签核事件卡片内容：只确认查看材料，不构成审批。 */
@Composable
internal fun AiSignoffEventContent(
    view: AiSignoffEventView,
    palette: com.garvolix.app.ui.theme.GarvoLixPalette,
    state: AiSignoffState,
    model: AiSignoffViewModel,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(view.title, fontWeight = FontWeight.Bold)
        // Both casings of "mock" are replaced in the label so it shows in Chinese, matching the
        // note under each material.
        Text(view.aiLabel.replace("mock", "模拟").replace("Mock", "模拟"), color = palette.sealRed, style = MaterialTheme.typography.bodySmall)
        Text(view.summary, style = MaterialTheme.typography.bodySmall)
        Text(
            "AI 仅提供建议/提示；材料为模拟元数据，未上传/未核验（非真实文件）。",
            color = palette.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )

        // 材料清单 + 逐份确认
        Text("材料清单（逐份确认）", fontWeight = FontWeight.Bold)
        // The 1-based number shown for each material and the index in its test tag both come from
        // this same index i.
        view.materials.forEachIndexed { i, m ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Column(Modifier.weight(1f)) {
                    Text("${i + 1}. ${m.filename}", style = MaterialTheme.typography.bodySmall)
                    Text(
                        "类型 ${m.mimeType} · ${m.sizeBytes}B · 版本 ${m.version}",
                        color = palette.inkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // take(16) shows only the first 16 characters, so a 64-character hex digest
                    // appears as its 16-character prefix plus an ellipsis. A shorter string is
                    // shown whole.
                    Text(
                        "SHA-256：${m.sha256.take(16)}…（模拟）",
                        color = palette.inkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        m.mockNote.replace("mock", "模拟").replace("Mock", "模拟"),
                        color = palette.sealRed,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // A confirmed material shows a label instead of a button, so it cannot be
                // confirmed again from this card.
                if (m.confirmed) {
                    Text("已确认", color = palette.pineGreen, style = MaterialTheme.typography.labelSmall)
                } else {
                    // The three listed statuses are terminal. Once any of them is reached, no
                    // confirm buttons appear and a non-signer never sees them.
                    if (view.isSigner && view.status !in listOf("signed", "signed_with_reservation", "declined")) {
                        SecondaryPaperButton(
                            "确认已查看",
                            onClick = { model.confirmMaterial(m.id) },
                            modifier = Modifier.testTag("a9-material-$i"),
                            enabled = !state.busy,
                        )
                    }
                }
            }
        }

        // 保留意见 + 确认签核 / 拒绝签核
        if (view.isSigner && view.status !in listOf("signed", "signed_with_reservation", "declined")) {
            // Only the draft text in state is updated here. The reservation reaches the record
            // only through decide.
            OutlinedTextField(
                value = state.reservation,
                onValueChange = { model.set { copy(reservation = it) } },
                modifier = Modifier.fillMaxWidth().testTag("a9-reservation"),
                label = { Text("保留意见") },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sign stays disabled until every material is confirmed. For example, with two of
                // three confirmed it is off. all() is true for an empty list, so an event with no
                // materials can be signed at once.
                val allConfirmed = view.materials.all { it.confirmed }
                PrimarySealButton(
                    "确认签核",
                    onClick = { model.decide(true) },
                    modifier = Modifier.weight(1f).testTag("a9-sign"),
                    enabled = allConfirmed && !state.busy,
                )
                // Decline does not depend on material confirmation and needs only that no request
                // is busy.
                SecondaryPaperButton(
                    "拒绝签核",
                    onClick = { model.decide(false) },
                    modifier = Modifier.weight(1f).testTag("a9-decline"),
                    enabled = !state.busy,
                )
            }
        }

        // 结果
        val compliance = view.eventType == "compliance_gate"
        // The three flags test the same eventType string, so at most one is true. An unrecognised
        // type falls through to the generic wording in every message below.
        val security = view.eventType == "security_gate"
        val supplier = view.eventType == "supplier_gate"
        if (view.status == "signed") {
            Text(
                if (security) "AI 安全门禁签核记录已生成（员工已逐份确认材料；签核≠安全审批/安全通过/风险关闭/漏洞关闭/渗透结论）"
                else if (supplier) "AI 供应商准入签核记录已生成（员工已逐份确认材料；签核≠供应商准入批准/资质已核验/关联交易已披露）"
                else if (compliance) "AI 合规门禁签核记录已生成（员工已逐份确认材料；签核≠合规审批/合规通过/风险排除）"
                else "AI 门禁签核记录已生成（员工已逐份确认材料；仅确认查看材料，签核≠审批/同意）",
                color = palette.pineGreen,
            )
        }
        if (view.status == "signed_with_reservation") {
            Text(
                if (security) "AI 安全门禁签核记录已生成（员工已逐份确认材料并保留意见；签核≠安全审批/安全通过/风险关闭/漏洞关闭/渗透结论）"
                else if (supplier) "AI 供应商准入签核记录已生成（员工已逐份确认材料并保留意见；签核≠供应商准入批准/资质已核验/关联交易已披露）"
                else if (compliance) "AI 合规门禁签核记录已生成（员工已逐份确认材料并保留意见；签核≠合规审批/合规通过/风险排除）"
                else "AI 门禁签核记录已生成（员工已逐份确认材料并保留意见；已记录签核意见，仅确认查看材料，签核≠审批/同意）",
                color = palette.pineGreen,
            )
            // The saved reservation note comes from the view, not the draft in state, and the line
            // is skipped when it is null.
            view.reservationNote?.let { Text("保留意见：$it", style = MaterialTheme.typography.bodySmall) }
        }
        if (view.status == "declined") {
            // The declined message is the same for every event type.
            Text("AI 门禁签核记录已生成（员工拒绝签核；不代表审批结果）", color = palette.sealRed)
        }
        // This disclaimer appears under every terminal status, worded for the event type.
        if (view.status in listOf("signed", "signed_with_reservation", "declined")) {
            Text(
                if (security)
                    "本记录仅记录员工已查看/确认材料元数据与哈希；AI 仅提供建议/提示，未核验材料真实性/安全/合规，不构成安全审批、安全通过、风险关闭、漏洞关闭、渗透结论、整改关单、审批、合同或法律意见；法律效力未核验。"
                else if (supplier)
                    "本记录仅记录员工已查看/确认材料元数据与哈希；AI 仅提供建议/提示，未核验材料真实性/资质/关联交易，不构成供应商准入批准、资质已核验、关联交易已披露、合规通过、审批、合同或法律意见；法律效力未核验。"
                else if (compliance)
                    "本记录仅记录员工已查看/确认材料元数据与哈希；AI 仅提供建议/提示，未核验材料真实性/合规/安全，不构成合规审批、合规通过、风险排除、审批、合同或法律意见；法律效力未核验。"
                else
                    "本记录仅记录员工已查看/确认材料元数据与哈希；AI 仅提供建议/提示，未核验材料真实性/合规/安全，不构成审批、合同、供应商准入或法律意见；法律效力未核验。",
                color = palette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // 关闭：清空当前打开的签核事件
        SecondaryPaperButton("关闭", onClick = { model.set { copy(selected = null) } })
    }
}
