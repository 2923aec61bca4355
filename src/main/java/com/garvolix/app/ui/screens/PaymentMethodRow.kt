/*
 * Draws one payment method as a row, with its descriptive text on the left and action buttons on
 * the right. The left column builds a title from the method's label, falling back to
 * CommercialRules, then shows the masked identifier, the small auto-pay status and a WeChat-only
 * note. Setting the default goes straight to the view model. Deactivating only stores the method
 * in the shared pendingDeleteMethod state for whoever holds it. Both buttons read busy from state,
 * so they are disabled while busy is true.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.PaymentMethodView
import com.garvolix.app.ui.theme.GarvoLixPalette

@Composable
internal fun ColumnScope.PaymentMethodRow(
    method: PaymentMethodView,
    palette: GarvoLixPalette,
    vm: BillingSettingsViewModel,
    state: State<BillingSettingsUiState>,
    pendingDeleteMethod: MutableState<PaymentMethodView?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all leftover width, which keeps the buttons pinned to
        // the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // ifBlank also catches whitespace-only labels. The default suffix is appended after
            // the fallback, so a blank label on a default WECHAT method becomes
            // channelLabel("WECHAT") + " · 默认".
            val title = method.channelLabel.ifBlank {
                CommercialRules.channelLabel(method.channel)
            } + if (method.isDefault) " · 默认" else ""
            Text(title, color = palette.ink, style = MaterialTheme.typography.titleSmall)
            Text("脱敏标识：${method.resolvedDisplay()}", color = palette.inkSoft, style = MaterialTheme.typography.bodySmall)
            Text(
                if (method.smallAutoPay) "小额免密（≤¥50）：已开启" else "小额免密（≤¥50）：默认关闭",
                color = palette.inkMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            // 微信只是支付渠道：在支付方式行说明它不参与邀请/通知/签署。
            if (method.channel.equals("WECHAT", ignoreCase = true)) {
                // The check ignores case, so "wechat" shows this note too.
                Text(
                    "仅支付渠道，不参与邀请/通知/签署",
                    color = palette.sealRedDark,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // The current default gets no set-default button.
            if (!method.isDefault) {
                TextButton(onClick = { vm.setDefaultMethod(method.id) }, enabled = !state.value.busy) { Text("设默认") }
            }
            // This records a pending request instead of acting. A later click on another row
            // overwrites it, so only one method is pending at a time.
            TextButton(onClick = { pendingDeleteMethod.value = method }, enabled = !state.value.busy) { Text("停用") }
        }
    }
}
