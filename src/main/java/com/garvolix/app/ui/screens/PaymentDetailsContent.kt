/*
 * Renders the paid-or-refunding section of a payment screen from an order summary, a state
 * snapshot and a view model. Timestamps from the order become field rows and refund-window text
 * through PaymentRules. Refund and invoice actions go back through the view model, which updates
 * the PaymentUiState that this content reads on recomposition. The invoice-center hint flag is a
 * MutableState owned by the caller, so it persists outside this class.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.PaymentOrderSummary
import com.garvolix.app.data.PaymentRules
import com.garvolix.app.ui.components.FieldRow
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

class PaymentDetailsContent(
    private val paid: Boolean,
    private val palette: GarvoLixPalette,
    private val order: PaymentOrderSummary,
    private val viewModel: PaymentViewModel,
    private val state: State<PaymentUiState>,
    private val onOpenInvoiceCenter: () -> Unit,
    private val showInvoiceHint: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(paperCard: ColumnScope) {
        // The heading depends only on the paid flag: true gives the paid notice and false gives
        // the refund-in-progress notice.
        Text(
            if (this.paid) "已支付（权益已开通；dev/simulated 无真实资金）" else "退款处理中",
            color = palette.sealRedDark,
            style = MaterialTheme.typography.titleMedium,
        )
        // Each of these rows appears only when its timestamp is non-null, so an unpaid summary
        // shows neither row.
        order.paidAt?.let { paidAt ->
            FieldRow("支付确认时间", PaymentRules.formatDateTime(paidAt))
        }
        order.refundDeadlineAt?.let { deadline ->
            FieldRow("退款窗口截止", PaymentRules.formatDateTime(deadline))
        }
        // The window text and the refund button below both use the same parsed paidAt millis, so
        // the text and the button's visibility follow one rule set.
        val windowText = PaymentRules.refundWindowText(PaymentRules.parseIsoMillis(order.paidAt))
        Text(
            windowText,
            modifier = Modifier.testTag("payment-refund-window"),
            color = palette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "退款需支付/到账确认后 72 小时内申请，且协议未完成/存证未生成；" + "需财务审批，不承诺自动退款/即时到账。",
            color = palette.inkMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        // The refund button is only offered while the refund window after payment is still open.
        if (paid && PaymentRules.isRefundWindowOpen(PaymentRules.parseIsoMillis(order.paidAt))) {
            // The lambda is remembered per viewModel so that a new instance is not created on each
            // recomposition. It only sets showRefundDialog through copy; the dialog itself is
            // shown elsewhere from that state.
            val onApplyRefund = remember(viewModel) { { viewModel.set { it.copy(showRefundDialog = true) } } }
            SecondaryPaperButton(
                "申请退款（72h 内，需财务审批）",
                onApplyRefund,
                Modifier.testTag("payment-refund-apply"),
            )
        }
        // For an existing request this shows its status and its amount, converted from cents to
        // yuan by CommercialRules.
        state.value.refundRequest?.let { r ->
            FieldRow("退款申请", "${r.status} · ${CommercialRules.formatCentsYuan(r.amountCents)}")
        }
        HorizontalDivider()
        Text("发票（用户主动申请，财务复核）", color = palette.ink, style = MaterialTheme.typography.titleSmall)
        Text(
            "发票需在支付确认后由用户主动申请，财务复核后处理；真实数电票未接入，不承诺开票时间。",
            color = palette.inkMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val invoiceLabel = if (state.value.invoiceApplied) "发票申请已提交" else "申请发票（模拟/待复核）"
            // The label switches once invoiceApplied is set. The button is disabled while busy or
            // after applying, which blocks a second submission.
            SecondaryPaperButton(
                invoiceLabel,
                remember(viewModel) { viewModel::applyInvoice },
                Modifier.testTag("payment-invoice-apply"),
                enabled = !state.value.busy && !state.value.invoiceApplied,
            )
            // The hint flag is set before navigation, so the hint is already showing if this
            // screen remains visible.
            SecondaryPaperButton("发票抬头与数电票中心 →", {
                showInvoiceHint.value = true
                onOpenInvoiceCenter()
            }, Modifier.testTag("payment-invoice-center"))
        }
        // Within this class, the hint turns on only from the invoice-center button and is never
        // reset.
        if (showInvoiceHint.value) {
            Text(
                "模拟数电票 badge 常驻；真实税务 provider 未接入。",
                color = palette.inkMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
