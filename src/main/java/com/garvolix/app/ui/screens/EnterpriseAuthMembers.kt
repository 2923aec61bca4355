/*
 * Shows the enterprise's member list and a form for inviting a new member, all inside the caller's
 * column. Each member gets one row: a one-line summary text and buttons chosen by the member's
 * status. Accept, extra-role and invite actions call the view model directly. Remove only writes
 * the member id into the shared confirmRemoveId state, so any confirmation is left to the caller.
 * The two invite fields keep their text in the view model's state rather than locally.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.EnterpriseCopy
import com.garvolix.app.data.EnterpriseMeResponse
import com.garvolix.app.ui.components.SecondaryPaperButton

/**
 * confirmRemoveId is owned by the caller; this function only writes to it, never clears it.
 */
@Composable
fun ColumnScope.EnterpriseAuthMembers(
    me: EnterpriseMeResponse,
    vm: EnterpriseAuthViewModel,
    confirmRemoveId: MutableState<String?>,
    s: State<EnterpriseAuthState>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("成员与角色", fontWeight = FontWeight.Bold)
        me.members.forEach { m ->
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Text(
                    text =
                        buildString {
                            append(m.name)
                            append(" · ")
                            append(EnterpriseCopy.roleLabel(m.role))
                            // Extra roles appear only when present, mapped through the same role
                            // labels and joined by "/".
                            if (m.extraRoles.isNotEmpty()) {
                                append(" / 多岗：")
                                append(m.extraRoles.joinToString("/", transform = EnterpriseCopy::roleLabel))
                            }
                            append(" · ")
                            append(m.status)
                            append(" · ")
                            append(m.phoneMasked ?: "")
                        },
                    style = MaterialTheme.typography.bodySmall,
                )
                Row {
                    // The checks are independent: a pending member shows Accept and Remove, an
                    // active one shows the extra-role button and Remove, and a removed one shows
                    // no buttons.
                    if (m.status == "pending") {
                        SecondaryPaperButton(
                            "接受",
                            remember(vm, m) {
                                {
                                    vm.acceptMember(m.id)
                                }
                            },
                        )
                    }
                    if (m.status == "active") {
                        SecondaryPaperButton(
                            "多岗：格式+通知",
                            remember(vm, m) {
                                {
                                    // Always sends the same two fixed role codes, whatever extra
                                    // roles the member already has.
                                    vm.setExtraRoles(m.id, listOf("format_issuer", "notice_sender"))
                                }
                            },
                        )
                    }
                    if (m.status != "removed") {
                        SecondaryPaperButton(
                            "移除",
                            remember(m) {
                                {
                                    confirmRemoveId.value = m.id
                                }
                            },
                        )
                    }
                }
            }
        }
        // The field reads s.value, so it recomposes whenever the state changes; each keystroke
        // replaces the state with a copy holding the new text.
        OutlinedTextField(
            value = s.value.invitePhone,
            onValueChange = remember(vm) { { v: String -> vm.set { it.copy(invitePhone = v) } } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("被邀请人手机") },
        )
        OutlinedTextField(
            value = s.value.inviteName,
            onValueChange = remember(vm) { { v: String -> vm.set { it.copy(inviteName = v) } } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("姓名（选填）") },
        )
        // inviteMember takes no arguments; the phone and name typed above exist only in the view
        // model's state.
        SecondaryPaperButton("邀请成员（采购/业务）", remember(vm) { { vm.inviteMember() } })
    }
}
