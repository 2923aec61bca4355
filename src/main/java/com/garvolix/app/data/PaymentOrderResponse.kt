/*
 * Carries a payment order summary and a message, either of which may be absent and then default to
 * null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentOrderResponse(
    val order: PaymentOrderSummary? = null,
    val message: String? = null,
)
