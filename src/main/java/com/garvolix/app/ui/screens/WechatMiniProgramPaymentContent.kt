/*
 * Renders the WeChat mini-program payment card inside a column, reading PaymentUiState and
 * forwarding clicks to PaymentViewModel. When the WECHAT_MINI_PROGRAM entry in the method list is
 * disabled, only an unavailable hint is shown. Otherwise, with no attempt yet, it offers attempt
 * creation, and once an attempt exists it shows the attempt status and buttons that report a
 * simulated success or failure. Each button receives !busy as its last argument.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.PaymentRules
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

/** Card content for the simulated WeChat mini-program payment flow. */
@Composable
internal fun ColumnScope.WechatMiniProgramPaymentContent(
    viewModel: PaymentViewModel,
    state: State<PaymentUiState>,
    palette: GarvoLixPalette,
    canSwitch: Boolean,
) {
    Text(
        "微信小程序支付（第一阶段模拟桩）",
        style = MaterialTheme.typography.titleMedium, color = palette.ink,
    )
    // When the method list has no WECHAT_MINI_PROGRAM entry, onlineCard is null and the card shows
    // the simulated flow, not the unavailable hint.
    val onlineCard = state.value.methods.firstOrNull { it.method == "WECHAT_MINI_PROGRAM" }
    if (onlineCard != null && !onlineCard.enabled) {
        HintPanel("在线支付暂未开通（server 未配置支付渠道）。", true, Modifier.testTag("payment-online-unavailable"))
    } else {
        Text(
            "第一阶段模拟桩：不展示二维码、不拉起真实微信、不产生真实资金；仅 dev/simulated 环境支持模拟支付回调。",
            style = MaterialTheme.typography.bodySmall, color = palette.inkMuted,
        )
        Text("不展示二维码、不拉起真实微信；仅 dev/simulated 模拟回调。",
            style = MaterialTheme.typography.labelSmall, color = palette.sealRedDark)
        // A null attempt selects the creation branch; any non-null attempt selects the status and
        // simulation branch.
        if (state.value.attempt == null) {
            PrimarySealButton(if (state.value.busy) "创建中…" else "创建支付尝试",
                viewModel::startAttempt, Modifier.testTag("payment-create-attempt"), !state.value.busy)
            if (state.value.fallbackLegacy) {
                // Shown only when fallbackLegacy is set, and it calls the same
                // simulateOnline(true) as the success button in the attempt branch.
                SecondaryPaperButton("模拟支付成功（legacy dev）", { viewModel.simulateOnline(true) },
                    Modifier.testTag("payment-simulate-legacy"), !state.value.busy)
            }
        } else {
            // The label is derived from attemptStatus through PaymentRules, not from the attempt
            // object itself.
            Text("支付尝试：" + PaymentRules.attemptStatusLabel(state.value.attemptStatus),
                style = MaterialTheme.typography.bodySmall, color = palette.inkSoft)
            Text("模拟桩仅用于 dev/test，不产生真实资金。", style = MaterialTheme.typography.labelSmall, color = palette.inkMuted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimarySealButton("模拟支付成功（dev/simulated）", { viewModel.simulateOnline(true) },
                    Modifier.testTag("payment-simulate-success"), !state.value.busy)
            }
            // Passes false to simulateOnline, the only call in this card that does.
            SecondaryPaperButton("模拟支付失败", { viewModel.simulateOnline(false) },
                Modifier.testTag("payment-simulate-failure"), !state.value.busy)
            // The switch button needs a selected method other than BANK_TRANSFER, an existing
            // attempt, and canSwitch from the caller.
            if (state.value.selectedMethod != "BANK_TRANSFER" && state.value.attempt != null && canSwitch) {
                SecondaryPaperButton("按当前选择方式切换支付尝试", viewModel::applyMethodSwitch,
                    Modifier.testTag("payment-switch-attempt"), !state.value.busy)
            }
        }
    }
}
