/*
 * Serializable payload with one required reason string; it has no default, so decoding fails
 * without it.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CertAppealCreateRequest(
    val reason: String
)
