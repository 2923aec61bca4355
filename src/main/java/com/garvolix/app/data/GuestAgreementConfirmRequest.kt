/*
 * Serializable request body for confirming a guest agreement: only name is required, while phone,
 * OTP token and signature may stay null, and declarationVersion falls back to a preset value.
 */
package com.garvolix.app.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault on agreed is an experimental kotlinx.serialization
 * API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class GuestAgreementConfirmRequest(
    val name: String,
    val phone: String? = null,
    val otpToken: String? = null,
    val signatureData: String? = null,
    val declarationVersion: String = "AG-GUEST-v2",
    // Always written, even when it equals the default
    @EncodeDefault
    val agreed: Boolean = true
)
