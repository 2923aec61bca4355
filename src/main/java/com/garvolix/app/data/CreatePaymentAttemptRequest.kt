/*
 * Request body for a payment attempt, where idempotencyKey stays null unless one is passed.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreatePaymentAttemptRequest(
    val method: String,
    val idempotencyKey: String? = null,
)
