package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.EnterpriseRequestView
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

private class EnterpriseRequestPaperCardContent(
    private val view: EnterpriseRequestView,
    private val palette: com.garvolix.app.ui.theme.GarvoLixPalette,
    private val model: EnterpriseRequestsViewModel,
    private val state: State<EnterpriseRequestsState>,
) {
    @Composable
    operator fun invoke(paperCard: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("${typeLabel(view.type)} · ${statusLabel(view.status)}", fontWeight = FontWeight.Bold)
            Text(view.title, color = palette.ink, style = MaterialTheme.typography.titleMedium)
            // Falls back to the masked phone when the name is blank, and to an empty string if
            // that is null too.
            val applicant = view.applicantName.ifBlank { view.applicantPhoneMasked ?: "" }
            Text(
                "申请人：$applicant · 审批角色：${view.requiredRoles.joinToString()}",
                color = palette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            view.note?.let { Text("审批意见：$it", style = MaterialTheme.typography.bodySmall) }
            Text(
                "审批结果以服务端状态+审批记录为准；approved 不等于合同/付款/用印/签署。",
                color = palette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The record notice shows only for the three decided statuses. Draft and pending never
            // show it.
            if (view.status == "approved" || view.status == "rejected" || view.status == "returned") {
                Text("申请审批记录已生成（审批结果：${resultCopy(view.status)}）", color = palette.pineGreen)
                Text(
                    "本记录仅记录企业内部申请/审批结果，不替代合同、付款凭证、用印或签署，法律效力未核验。",
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (state.value.tab == "todo" && view.status == "pending") {
                OutlinedTextField(
                    value = state.value.decideNote,
                    onValueChange = { v -> model.set { current -> current.copy(decideNote = v) } },
                    modifier = Modifier.fillMaxWidth().testTag("a4-decide-note"),
                    label = { Text("审批意见") },
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Modifier.weight is a RowScope modifier, so the three buttons split the row
                    // width equally. All three are disabled while state.value.busy is true, which
                    // blocks another decision from being sent before the current one settles.
                    PrimarySealButton("通过", onClick = { model.decide("approve") }, modifier = Modifier.weight(1f).testTag("a4-approve"), enabled = !state.value.busy)
                    SecondaryPaperButton("驳回", onClick = { model.decide("reject") }, modifier = Modifier.weight(1f).testTag("a4-reject"), enabled = !state.value.busy)
                    SecondaryPaperButton("退回补正", onClick = { model.decide("return") }, modifier = Modifier.weight(1f).testTag("a4-return"), enabled = !state.value.busy)
                }
            }
            if (view.isMine && view.status == "draft") {
                PrimarySealButton("提交审批", onClick = model::submitDraft, modifier = Modifier.testTag("a4-submit-draft"), enabled = !state.value.busy)
            }
            if (view.isMine && view.status == "pending") {
                SecondaryPaperButton("撤回申请", onClick = model::withdraw, modifier = Modifier.testTag("a4-withdraw"), enabled = !state.value.busy)
            }
            // This is the only action that stays enabled while busy.
            SecondaryPaperButton("返回列表", onClick = model::backToList, modifier = Modifier.fillMaxWidth())
        }
    }
}
