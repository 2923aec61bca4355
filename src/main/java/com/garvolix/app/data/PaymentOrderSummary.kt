/*
 * Serializable snapshot of a payment order; defaults let absent fields decode as empty strings,
 * zero cents or null timestamps.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentOrderSummary(
    val id: String = "",
    val orderNo: String = "",
    val tierKey: String = "",
    val tierName: String = "",
    val amountCents: Long = 0,
    val status: String = "",
    val paymentState: String = "",
    val paidAt: String? = null,
    val refundDeadlineAt: String? = null,
    val createdAt: String? = null,
    val expiresAt: String? = null
) {
    /**
     * Prefers paymentState; a blank one falls back to status before normalizing.
     */
    fun resolvedState(): String =
        PaymentRules.normalizeOrderState(paymentState.ifBlank { status })
}
