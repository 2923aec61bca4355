/*
 * Serializable body for declining a POC, carrying one required reason string.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class B2bPocDeclineRequest(
    val reason: String,
)
