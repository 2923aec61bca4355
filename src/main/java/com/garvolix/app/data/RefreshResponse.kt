/*
 * Token refresh reply for kotlinx.serialization: both tokens are required, while absent expiry or
 * session fields decode as null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshResponse(
    val token: String,
    val expiresAt: String? = null,
    val refreshToken: String,
    val refreshExpiresAt: String? = null,
    val sessionId: String? = null
)
