package com.garvolix.app.ui.screens

import com.garvolix.app.data.BankTransferDetail
import com.garvolix.app.data.PaymentAttemptView
import com.garvolix.app.data.PaymentMethodOption
import com.garvolix.app.data.PaymentOrderSummary
import com.garvolix.app.data.RefundRequestView

/**
 * Immutable screen state that starts with loading true and no order, methods, method or attempt
 * loaded; the first load selects PaymentRules.defaultMethod.
 * countdownMs defaults to -1 rather than 0, so an unset countdown can be told apart from one that
 * reached zero.
 */
data class PaymentUiState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val order: PaymentOrderSummary? = null,
    val methods: List<PaymentMethodOption> = emptyList(),
    val selectedMethod: String = "",
    val attempt: PaymentAttemptView? = null,
    val bankTransfer: BankTransferDetail? = null,
    val attemptStatus: String = "",
    val countdownMs: Long = -1L,
    val fallbackLegacy: Boolean = false,
    val duplicate: Boolean = false,
    val duplicateRefundId: String? = null,
    val resultNotice: String? = null,
    val error: String? = null,
    val message: String? = null,
    val enterpriseVerified: Boolean = false,
    val payerName: String = "",
    val payerAccountMasked: String = "",
    val bankSerialNo: String = "",
    val receiptNote: String = "",
    val refundRequest: com.garvolix.app.data.RefundRequestView? = null,
    val invoiceApplied: Boolean = false,
    val showRefundDialog: Boolean = false,
    val refundReason: String = "协议未完成/存证未生成",
    val showCancelDialog: Boolean = false,
)
