/*
 * Builds the request body for binding a payment method; only channel must be given, and the other
 * fields fall back to defaults.
 */
package com.garvolix.app.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is an experimental serialization API, so this opt-in is needed to use it.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class BindPaymentMethodRequest(
    val channel: String,
    val accountHint: String? = null,
    // Always written, even when it holds the default.
    @EncodeDefault
    val smallAutoPay: Boolean = false,
)
