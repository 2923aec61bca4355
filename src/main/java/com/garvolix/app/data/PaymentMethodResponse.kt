/*
 * Decodes a payment-method reply that may carry the method nested under paymentMethod or method,
 * or as flat top-level fields, and resolved() reduces any of these shapes to one
 * PaymentMethodView.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodResponse(
    val paymentMethod: PaymentMethodView? = null,
    val method: PaymentMethodView? = null,
    val id: String = "",
    val channel: String = "",
    val channelLabel: String = "",
    val maskedLabel: String = "",
    val displayLabel: String = "",
    val displaySuffix: String = "",
    val isDefault: Boolean = false,
    val smallAutoPay: Boolean = false,
    val status: String = "ACTIVE",
    val createdAt: String? = null,
    val ok: Boolean = true,
    val message: String? = null,
) {
    /**
     * Nested paymentMethod wins over method, and the flat fields are used only when id is
     * non-blank, so a reply with neither nested object and a blank id resolves to null.
     */
    fun resolved(): PaymentMethodView? =
        paymentMethod
            ?: method
            ?: id.takeIf { it.isNotBlank() }?.let {
                PaymentMethodView(
                    id = it,
                    channel = channel,
                    channelLabel = channelLabel,
                    maskedLabel = maskedLabel,
                    displayLabel = displayLabel,
                    displaySuffix = displaySuffix,
                    isDefault = isDefault,
                    smallAutoPay = smallAutoPay,
                    status = status,
                    createdAt = createdAt,
                )
            }
}
