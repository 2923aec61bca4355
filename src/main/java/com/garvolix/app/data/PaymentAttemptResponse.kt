/*
 * Response for a payment attempt; each field defaults to null, so JSON with any key absent still
 * decodes.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentAttemptResponse(
    val attempt: PaymentAttemptView? = null,
    val order: PaymentOrderSummary? = null,
    val message: String? = null,
)
