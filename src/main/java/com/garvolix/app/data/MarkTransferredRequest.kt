/*
 * Serializable payload describing a received transfer with a Long cent amount; decoding requires
 * every field except remark, which defaults to null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MarkTransferredRequest(
    val payerName: String,
    val payerAccountMasked: String,
    val bankSerialNo: String,
    val amountCents: Long,
    val receivedAt: String,
    val remark: String? = null,
)
