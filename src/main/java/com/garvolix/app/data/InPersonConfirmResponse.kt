/*
 * Decoded reply that requires a status; evidence and signingMode fall back to null when the input
 * omits them.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InPersonConfirmResponse(
    val status: String,
    val evidence: EvidenceInfo? = null,
    val signingMode: String? = null,
)
