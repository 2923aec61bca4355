package com.garvolix.app.data

import kotlinx.serialization.Serializable

// --- OTP Verify ---

@Serializable
data class OtpVerifyRequest(
    val phone: String,
    val purpose: String,
    val code: String
)
