/*
 * Models the serialized result of an OTP verification request.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent fields decode as false or null.
 */
@Serializable
data class OtpVerifyResponse(
    val verified: Boolean = false,
    val token: String? = null,
    val expiresAt: String? = null,
    val refreshToken: String? = null,
    val refreshExpiresAt: String? = null,
    val sessionId: String? = null,
    val error: String? = null
)
