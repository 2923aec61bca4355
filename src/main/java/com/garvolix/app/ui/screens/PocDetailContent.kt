/*
 * Renders the action section of a POC record detail card inside a column the caller supplies,
 * choosing its controls from the view-model state and the record. A chain of checks picks one main
 * branch: no usable enterprise member, not a party to this record, a record in a final state, or
 * the open-record actions of accept, confirm and decline. Each user edit goes back through vm.set
 * with a copy of the state, so the screen redraws from the new B2bPocState and keeps no local
 * state. Submit buttons pass control to action objects built from vm. The account switch and
 * back-to-list buttons appear below whichever branch applies.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

@Composable
internal fun PocDetailContent(
    palette: GarvoLixPalette,
    state: B2bPocState,
    onSwitchAccount: () -> Unit,
    paperCard: ColumnScope,
    record: B2bPocRecordView,
    vm: B2bPocViewModel
) {
    // with(paperCard) makes the caller's ColumnScope the receiver, so the children are laid out in
    // that column and this composable adds no container of its own.
    with(paperCard) {
        Text("可执行操作", color = palette.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // The error panel sits above every branch and shows whenever state.error is non-null,
        // whichever branch follows.
        state.error?.let { HintPanel(it, isError = true) }
        // The checks run in order, so sideOf runs only once myEnterpriseId is non-null and
        // isTerminal only once sideOf is non-null. Exactly one of the four branches renders.
        if (myEnterpriseId(state) == null) {
            Text(
                "当前账号未绑定可用企业成员，无法操作；请切换为企业账号（POC 仅 dev/test mock 企业）。",
                color = palette.sealRed,
                style = MaterialTheme.typography.bodySmall,
            )
            SecondaryPaperButton(
                "切换企业账号（演示双方本人操作）",
                onSwitchAccount,
                modifier = Modifier.fillMaxWidth().testTag("a7-poc-switch-account"),
            )
        } else if (sideOf(state, record) == null) {
            Text(
                "跨企业无权限：仅本记录双方企业成员可查看/操作（server 403 cross_enterprise_forbidden）。",
                color = palette.sealRed,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (isTerminal(state, record)) {
            Text(
                "记录已终态（双方确认完成/已拒绝）：不可再接受、确认或拒绝。",
                color = palette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {

            // 接受（接收方企业）
            if (canAccept(state, record)) {
                Text(
                    "你当前是接收方企业成员：接受邀请后，双方授权签署人才能本人确认。",
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The accept button is disabled while state.busy is true, which blocks a second
                // submit until the state changes.
                PrimarySealButton(
                    "接受邀请（企业操作）",
                    onClick = PocAcceptAction(vm),
                    modifier = Modifier.fillMaxWidth().testTag("a7-poc-accept"),
                    enabled = !state.busy,
                )
            }

            // 等待对方接受（发起方视角）
            if (record.relationship.acceptedAt == null && sideOf(state, record) == "initiator") {
                // This waiting note depends only on acceptedAt being null and the side being
                // "initiator". It is checked on its own, apart from canAccept.
                Text(
                    "等待对方企业接受邀请；未接受前不能进入本人确认（server 409 invitation_not_accepted）。",
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // 本人确认（授权签署人，双方）
            if (canConfirm(state, record)) {
                // Tapping the row flips acknowledge by negating the current value, while the
                // Checkbox writes the value it reports. Both paths update the same state field.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = { vm.set { copy(acknowledge = !acknowledge) } })
                        .testTag("a7-poc-ack-row"),
                    verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = state.acknowledge,
                        onCheckedChange = { v -> vm.set { copy(acknowledge = v) } },
                        modifier = Modifier.testTag("a7-poc-ack"),
                    )
                    Text(
                        "我已阅读模板版本/重点项/金额/期限等 POC 事实（授权签署人本人确认）",
                        color = palette.inkSoft,
                        style = MaterialTheme.typography.bodySmall)
                }
                OutlinedTextField(
                    value = state.confirmNote,
                    onValueChange = { v -> vm.set { copy(confirmNote = v) } },
                    label = { Text("确认备注（可选）") },
                    modifier = Modifier.fillMaxWidth().testTag("a7-poc-confirm-note"),
                    singleLine = true,
                )
                // The button needs acknowledge to be true and busy to be false. If acknowledge is
                // false, it stays disabled even when nothing is busy.
                PrimarySealButton(
                    "授权签署人本人确认（非合同）",
                    onClick = PocConfirmAction(vm),
                    modifier = Modifier.fillMaxWidth().testTag("a7-poc-confirm"),
                    enabled = state.acknowledge && !state.busy,
                )
                Text(
                    "本人确认仅记录当前登录企业账号为授权签署人本人操作；不代表合同签署/生效，未盖章/电子签未核验。",
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.bodySmall)
            } else if (record.relationship.acceptedAt != null && myConfirmed(state, record)) {
                // This note shows only when canConfirm is false, acceptedAt is set and myConfirmed
                // is true. Because of the else-if order, the non-signer note below is skipped once
                // this side has confirmed.
                Text(
                    "本企业授权签署人已本人确认；等待对方企业授权签署人本人确认（不可代为确认）。",
                    color = palette.pineGreen,
                    style = MaterialTheme.typography.bodySmall)
            } else if (record.relationship.acceptedAt != null && !isSigner(state)) {
                // This note needs canConfirm false, acceptedAt set, myConfirmed false and isSigner
                // false. If none of the three conditions matches, this slot stays empty.
                Text(
                    "当前角色不是企业授权签署人：仅可查看；管理员/记录人不可代确认。",
                    color = palette.sealRed,
                    style = MaterialTheme.typography.bodySmall)
            }

            // 拒绝（双方，需理由，终态）
            if (canDecline(state, record)) {
                // showDecline switches between the single decline button and the reason form with
                // its submit and cancel buttons.
                if (!state.showDecline) {
                    SecondaryPaperButton(
                        "拒绝确认（需说明理由，终态）",
                        onClick = { vm.set { copy(showDecline = true) } },
                        modifier = Modifier.fillMaxWidth().testTag("a7-poc-decline"),
                    )
                } else {
                    OutlinedTextField(
                        value = state.declineReason,
                        onValueChange = { v -> vm.set { copy(declineReason = v) } },
                        label = { Text("拒绝理由（必填，server 会校验非空）") },
                        modifier = Modifier.fillMaxWidth().testTag("a7-poc-decline-reason"),
                        minLines = 2,
                    )
                    // The reason is trimmed before the emptiness check, so "   " becomes "" and
                    // keeps the button disabled, while " x " enables it.
                    PrimarySealButton(
                        "拒绝并记录理由（终态）",
                        onClick = PocDeclineAction(vm),
                        modifier = Modifier.fillMaxWidth().testTag("a7-poc-decline-submit"),
                        enabled = !state.busy && state.declineReason.trim().isNotEmpty(),
                    )
                    // Cancel resets showDecline and declineReason in one copy, so reopening the
                    // form starts with an empty reason.
                    SecondaryPaperButton(
                        "取消拒绝，继续查看",
                        onClick = { vm.set { copy(showDecline = false, declineReason = "") } },
                        modifier = Modifier.fillMaxWidth().testTag("a7-poc-decline-cancel"),
                    )
                }
            }
        }

        // This button sits after the branch chain, so it renders in every branch, including the
        // first one, which already has its own switch button.
        SecondaryPaperButton(
            "切换企业账号（双方本人分别操作）",
            onClick = onSwitchAccount,
            modifier = Modifier.fillMaxWidth().testTag("a7-poc-switch-account"),
        )
        // PocCloseDetailAction(vm) is passed as the onClick value itself, so the object built from
        // vm is what runs on click.
        SecondaryPaperButton(
            "返回列表",
            onClick = PocCloseDetailAction(vm),
            modifier = Modifier.fillMaxWidth().testTag("a7-poc-back-list"),
        )
    }
}
