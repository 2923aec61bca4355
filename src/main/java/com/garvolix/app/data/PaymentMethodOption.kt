/*
 * Describes one payment method, whether it's enabled, and an optional reason.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding omit any field.
 */
@Serializable
data class PaymentMethodOption(
    val method: String = "",
    val enabled: Boolean = true,
    val reason: String? = null
)
