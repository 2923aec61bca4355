/*
 * Renders the bank-transfer marking form inside a column. Four single-line fields read
 * PaymentUiState values and write each edit back through viewModel.set as a copy of the current
 * state. A button sends the form through submitTransferred, and the state's busy flag gates that
 * button. A closing notice says a marked transfer is not payment success until finance checks the
 * actual bank credit.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * Every field reads state.value here, so the card recomposes whenever the view model
 * publishes a new state.
 */
@Composable
internal fun ColumnScope.BankTransferMarkContent(palette: GarvoLixPalette, viewModel: PaymentViewModel, state: State<PaymentUiState>) {
    Text(
        "标记已转账（仅辅助）",
        style = MaterialTheme.typography.titleSmall,
        color = palette.ink,
    )
    OutlinedTextField(
        value = state.value.payerName,
        onValueChange = { v -> viewModel.set { it.copy(payerName = v, error = null) } },
        label = { Text("打款方全称") },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("payment-payer-name"),
    )
    // The label asks for a tail number or masked account, but the field applies no mask and stores
    // the typed text as is in payerAccountMasked.
    OutlinedTextField(
        value = state.value.payerAccountMasked,
        onValueChange = { v ->
            viewModel.set { it.copy(payerAccountMasked = v, error = null) }
        },
        label = { Text("打款账户（尾号/掩码）") },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("payment-payer-account"),
    )
    OutlinedTextField(
        value = state.value.bankSerialNo,
        onValueChange = { v ->
            viewModel.set { it.copy(bankSerialNo = v, error = null) }
        },
        label = { Text("银行流水号（可选）") },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("payment-bank-serial"),
    )
    // Unlike the three fields above, edits here leave any existing error in state untouched.
    OutlinedTextField(
        value = state.value.receiptNote,
        onValueChange = { v ->
            viewModel.set { it.copy(receiptNote = v) }
        },
        label = { Text("回单说明（可选）") },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("payment-receipt-note"),
    )
    // Disabled while busy, so further taps cannot call submitTransferred again until the pending
    // submission clears busy; the label switches to show progress.
    PrimarySealButton(
        text = if (state.value.busy) "提交中…" else "登记已转账（待财务确认）",
        onClick = viewModel::submitTransferred,
        modifier = Modifier.testTag("payment-mark-transferred"),
        enabled = !state.value.busy,
    )
    // This notice is always shown, whatever the busy or error state.
    Text(
        "「标记已转账/上传回单」仅作辅助，不能直接视为支付成功；需财务核对银行实际入账后确认。",
        style = MaterialTheme.typography.labelSmall,
        color = palette.inkMuted,
    )
}
