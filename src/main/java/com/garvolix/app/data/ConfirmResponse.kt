/*
 * Serializable reply carrying a status string; evidence defaults to null when the field is absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmResponse(
    val status: String,
    val evidence: EvidenceInfo? = null,
)
