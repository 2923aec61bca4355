/*
 * Renders the promoter's commission withdrawal form inside a Column, reading every field from the
 * shared PromoterCenterUiState and writing each edit back through viewModel.set with a modified
 * copy of that state. The typed amount text is parsed to cents on each recomposition to drive a
 * tax preview, the channel chips store a key string, and the submit button hands off to
 * submitWithdrawal.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garvolix.app.data.CommercialRules
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.theme.GarvoLixPalette

@Composable
internal fun ColumnScope.PromoterWithdrawalFormContent(
    palette: GarvoLixPalette,
    viewModel: PromoterCenterViewModel,
    state: State<PromoterCenterUiState>,
) {
    Text("申请佣金提现", color = palette.ink, style = MaterialTheme.typography.titleMedium)
    // The field holds raw text rather than a number, so partial or empty input stays editable;
    // parsing happens only for the preview below.
    OutlinedTextField(
        value = state.value.withdrawAmountYuan,
        onValueChange = { v -> viewModel.set { it.copy(withdrawAmountYuan = v) } },
        label = { Text("提现金额（元）") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )
    // Recomputed on every recomposition from the current text; a null result hides the whole
    // preview row instead of showing zeros.
    val previewCents = CommercialRules.parseYuanToCents(state.value.withdrawAmountYuan, 100L)
    if (previewCents != null) {
        // The three columns show this breakdown's pre-tax, withholding and net amounts, each
        // converted from cents back to yuan text by formatCentsYuan.
        val previewTax = CommercialRules.calculateCommissionTaxBreakdown(previewCents)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on each of the three columns splits the row width into equal thirds.
            TaxMetricCol(
                "本次税前",
                CommercialRules.formatCentsYuan(previewTax.preTaxCents),
                Modifier.weight(1f),
            )
            TaxMetricCol(
                "预估代扣",
                CommercialRules.formatCentsYuan(previewTax.withholdingCents),
                Modifier.weight(1f),
            )
            TaxMetricCol(
                "预计到手",
                CommercialRules.formatCentsYuan(previewTax.netCents),
                Modifier.weight(1f),
            )
        }
    }
    Text("收款渠道", color = palette.inkMuted, style = MaterialTheme.typography.labelMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each pair maps the stored channel key to its chip label; a chip is selected when its key
        // equals withdrawChannel, so a key outside this list leaves no chip selected.
        listOf("wechat" to "微信", "bank" to "银行卡", "alipay" to "支付宝").forEach { (k, label) ->
            FilterChip(
                selected = state.value.withdrawChannel == k,
                onClick = { viewModel.set { it.copy(withdrawChannel = k) } },
                label = { Text(label) },
            )
        }
    }
    OutlinedTextField(
        value = state.value.withdrawAccountName,
        onValueChange = { v -> viewModel.set { it.copy(withdrawAccountName = v) } },
        label = { Text("收款人姓名") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )
    OutlinedTextField(
        value = state.value.withdrawAccountMask,
        onValueChange = { v -> viewModel.set { it.copy(withdrawAccountMask = v) } },
        label = { Text("账号（脱敏，如 ****1234）") },
        supportingText = { Text("不要输入完整身份证/卡号；佣金结算口径由计价流水自动生成。") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )
    WithdrawalPolicyBoundary()
    // This panel shows only while payoutUnavailable is set, and the same flag also disables the
    // submit button below.
    if (state.value.payoutUnavailable) {
        HintPanel(
            "提现打款渠道未配置：仅登记提现申请（待打款），不承诺到账时间。",
            emphasize = true,
            modifier = Modifier.testTag("promoter-payout-unavailable"),
        )
    }
    HintPanel(
        "到账以支付机构为准，不承诺即时；代扣税额以实际结算与税务规定为准。",
    )
    // The button is enabled only when no request is in flight, payout is available and the service
    // state is not DISABLED; its label changes while busy.
    PrimarySealButton(
        if (state.value.busy) "提交中…" else "提交提现申请",
        viewModel::submitWithdrawal,
        Modifier.testTag("promoter-withdraw-submit"),
        enabled = !state.value.busy && !state.value.payoutUnavailable &&
            state.value.serviceState != CommercialRules.CommercialServiceState.DISABLED,
    )
}
