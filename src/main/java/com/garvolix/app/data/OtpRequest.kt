/*
 * Carries a phone number and a purpose string as a serializable request body.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OtpRequest(
    val phone: String,
    val purpose: String,
)
