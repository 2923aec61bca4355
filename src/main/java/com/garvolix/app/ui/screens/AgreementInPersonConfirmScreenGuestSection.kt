/*
 * Renders the guest's part of an in-person agreement confirmation inside a caller's column: a name
 * field, an optional phone field, a consent checkbox, an error line and the confirm button. Every
 * displayed value is read from the state snapshot, and every edit or tap except the phone toggle
 * is handed to the view model through the AgreementInPerson*Ref handlers. Phone visibility is a
 * MutableState owned by the caller, so it persists across recompositions of this section. The
 * button label and its enabled flag both follow the submitting flag.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.theme.GarvoLixPalette

// Guest side of the in-person confirmation: name, optional phone, consent and confirm button.
@Composable
internal fun ColumnScope.AgreementInPersonConfirmScreenGuestSection(
    palette: GarvoLixPalette,
    vm: InPersonAgreementViewModel,
    isReceipt: Boolean,
    state: State<InPersonAgreementUiState>,
    showPhone: MutableState<Boolean>,
) {
    Text(
        text = "确认人（对方本人）",
        color = palette.ink,
        style = MaterialTheme.typography.titleMedium
    )
    // The field only shows state.value.name, so typed text appears once the view model's name
    // handler updates the state.
    OutlinedTextField(
        value = state.value.name,
        onValueChange = AgreementInPersonNameRef(vm),
        modifier = Modifier.fillMaxWidth().testTag(tag = "guest-name"),
        label = { Text("姓名") },
        singleLine = true,
    )
    // No path here sets showPhone back to false, so once the button reveals the phone field it
    // stays visible.
    if (showPhone.value) {
        OutlinedTextField(
            value = state.value.phone,
            onValueChange = AgreementInPersonPhoneRef(vm),
            modifier = Modifier.fillMaxWidth().testTag(tag = "guest-phone"),
            label = { Text("手机号") },
            singleLine = true,
        )
    } else {
        TextButton(
            onClick = {
                showPhone.value = true
            },
            content = { Text("添加手机号") },
        )
    }
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The checkbox has no local state; its checked value comes only from state.value.agreed.
        Checkbox(
            checked = state.value.agreed,
            onCheckedChange = AgreementInPersonAgreeRef(vm),
            modifier = Modifier.testTag(tag = "guest-agree"),
        )
        Text(
            text = "我已阅读并确认以上内容，是本人操作（同一设备）",
            color = palette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    val error =
        state.value.error
    // The error line takes space only while the state holds a non-null message.
    if (error != null) {
        Text(
            text = error,
            color = palette.sealRed,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    val submitting =
        state.value.submitting
    val submitLabel =
        when {
            submitting -> "正在确认…"
            isReceipt -> "我确认收到（收款人本人操作）"
            else -> "我确认以上内容（本人操作）"
        }
    // Disabled while submitting, so a second tap cannot call confirm until the view model
    // clears the flag.
    PrimarySealButton(
        text = submitLabel,
        onClick = AgreementInPersonConfirmRef(vm),
        modifier = Modifier.fillMaxWidth().testTag(tag = "guest-confirm"),
        enabled = !submitting,
    )
    // This notice is shown unconditionally, regardless of receipt mode or submit state.
    Text(
        text = "确认后内容不能单方面修改；这份记录会作为双方已确认（记录）。本人操作（同一设备），不代表身份已验证。",
        color = palette.inkMuted,
        style = MaterialTheme.typography.labelSmall,
    )
}
