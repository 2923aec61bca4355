package com.garvolix.app.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault needs this opt-in. A null note stays omitted unless defaults are encoded.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class B2bPocConfirmRequest(
    // Always sent, even when left at its default
    @EncodeDefault
    val acknowledge: Boolean = true,
    val note: String? = null
)
