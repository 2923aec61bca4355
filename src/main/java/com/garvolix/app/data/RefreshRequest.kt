/*
 * Serializable request payload carrying only the refresh token string.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refreshToken: String,
)
