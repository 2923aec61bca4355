/*
 * Holds serializable billing compliance flags and provider names, and reports whether auto-refund
 * runs in simulated mode.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BillingCompliance(
    val serviceFeeOnly: String = "",
    val wechatBoundary: String = "",
    val digitalInvoiceOnly: String = "",
    val noRawCardStorage: String = "",
    val autoRefund72h: String = "",
    val autoRefundAvailable: Boolean = false,
    val autoRefundSimulated: Boolean = false,
    val paymentProvider: String = "none",
    val invoiceProvider: String = "none",
    val payoutProvider: String = "none",
) {
    /**
     * True only if both refund flags are set and the payment provider is "simulated" in any letter
     * case, so the default "none" gives false.
     */
    fun simulatedAutoRefund(): Boolean =
        autoRefundAvailable && autoRefundSimulated && paymentProvider.equals("simulated", ignoreCase = true)
}
