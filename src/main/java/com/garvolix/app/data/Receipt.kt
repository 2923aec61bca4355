package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Geldbewegung. Beträge in Cents.
 */
@Serializable
data class Receipt(
    val id: String = "",
    val reason: String,
    val amountCents: Long,
    val occurredOn: String,
    val method: String,
    val counterparty: String,
    val type: String,
    val status: String,
    val createdAt: String? = null,
)
