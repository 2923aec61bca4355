/*
 * Carries the reply to an OTP send request; every default lets an absent key decode.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OtpRequestResponse(
    val sent: Boolean = false,
    val expiresAt: String? = null,
    val devCode: String? = null,
    val error: String? = null,
    val retryAfterSec: Int? = null
)
