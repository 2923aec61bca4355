/*
 * Serializable callback-simulation result; every field has a default, so absent JSON keys decode
 * as null or false.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SimulateCallbackResponse(
    val attempt: PaymentAttemptView? = null,
    val order: PaymentOrderSummary? = null,
    val duplicate: Boolean = false,
    val duplicateRefundId: String? = null,
    val message: String? = null,
)
