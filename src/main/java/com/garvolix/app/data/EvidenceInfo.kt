/*
 * Serializable record of a SHA-256 string and canonical text; version and creation time default to
 * null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EvidenceInfo(
    val sha256: String,
    val canonicalText: String,
    val canonicalVersion: String? = null,
    val createdAt: String? = null
)
