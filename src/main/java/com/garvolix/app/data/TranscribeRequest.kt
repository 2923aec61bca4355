package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * A recorded audio blob as base64 and its format extension.
 */
@Serializable
data class TranscribeRequest(
    val audioBase64: String,
    val format: String = "m4a",
)
