/*
 * Serializable record with the same fields as EvidenceInfo plus a receiptId; version and creation
 * time default to null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EvidenceResponse(
    val receiptId: String,
    val sha256: String,
    val canonicalText: String,
    val canonicalVersion: String? = null,
    val createdAt: String? = null
)
