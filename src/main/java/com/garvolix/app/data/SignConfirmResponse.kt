/*
 * Serializable status response; evidence defaults to null when the field is absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SignConfirmResponse(
    val status: String,
    val evidence: EvidenceInfo? = null
)
