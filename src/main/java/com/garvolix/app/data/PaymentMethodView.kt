/*
 * Describes one payment method for display, decoded with kotlinx.serialization, and picks which
 * label text to show.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any key is absent from the input.
 */
@Serializable
data class PaymentMethodView(
    val id: String = "",
    val channel: String = "",
    val channelLabel: String = "",
    val maskedLabel: String = "",
    val protocolRef: String = "",
    val displayLabel: String = "",
    val displaySuffix: String = "",
    val isDefault: Boolean = false,
    val smallAutoPay: Boolean = false,
    val status: String = "ACTIVE",
    val channelNotice: String? = null,
    val createdAt: String? = null,
) {
    /**
     * Falls through maskedLabel, displayLabel, then displaySuffix, skipping empty or
     * whitespace-only values. For example, "  ", "", "1234" yields "1234". If all three are blank,
     * fixed placeholder text is returned.
     */
    fun resolvedDisplay(): String = maskedLabel.ifBlank { displayLabel.ifBlank { displaySuffix.ifBlank { "已授权绑定" } } }
}
