/*
 * Serializable payload with the accepted terms and privacy versions; the AI version is optional.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ConsentRequest(
    val termsVersion: String,
    val privacyVersion: String,
    val aiVersion: String? = null,
)
