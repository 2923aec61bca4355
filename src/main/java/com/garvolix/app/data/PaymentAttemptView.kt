/*
 * Holds one payment attempt for an order as a kotlinx-serializable value; every property has a
 * default, so decoding accepts input with keys missing.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * The amount is whole cents in a Long, and the optional timestamps, failure reason and token stay
 * null when absent.
 */
@Serializable
data class PaymentAttemptView(
    val id: String = "",
    val orderId: String = "",
    val method: String = "",
    val status: String = "",
    val amountCents: Long = 0,
    val provider: String = "",
    val expiresAt: String? = null,
    val createdAt: String? = null,
    val succeededAt: String? = null,
    val failureReason: String? = null,
    val orderToken: String? = null
)
