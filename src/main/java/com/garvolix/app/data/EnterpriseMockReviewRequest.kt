/*
 * Decoding requires approve; reason and validUntil default to null when absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseMockReviewRequest(
    val approve: Boolean,
    val reason: String? = null,
    val validUntil: String? = null,
)
