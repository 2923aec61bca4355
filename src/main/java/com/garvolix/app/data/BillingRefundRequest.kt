/*
 * Serializable refund request body whose only field, the reason, is optional and defaults to null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BillingRefundRequest(
    val reason: String? = null,
)
