/*
 * Kotlinx-serializable payload for creating a receipt; type falls back to "T1a" when the caller
 * omits it.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateReceiptRequest(
    val reason: String,
    val amountCents: Long,
    val occurredOn: String,
    val method: String,
    val counterparty: String,
    val type: String = "T1a",
)
