/*
 * Serializable invitation result in which token and url are required, while the expiry and mode
 * fall back to defaults.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InvitationResponse(
    val token: String,
    val url: String,
    val expiresAt: String? = null,
    val mode: String = "remote",
)
