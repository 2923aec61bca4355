/*
 * Serializable refund request record: absent strings decode as empty, an absent amount as zero,
 * and absent timestamps and reason as null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RefundRequestView(
    val id: String = "",
    val orderId: String = "",
    val status: String = "",
    val amountCents: Long = 0L,
    val windowEndsAt: String? = null,
    val createdAt: String? = null,
    val reason: String? = null,
)
