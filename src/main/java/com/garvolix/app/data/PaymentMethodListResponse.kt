/*
 * Holds payment methods decoded from a response that may list them under any of three keys, plus
 * an optional notice.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodListResponse(
    val items: List<PaymentMethodView> = emptyList(),
    val paymentMethods: List<PaymentMethodView> = emptyList(),
    val methods: List<PaymentMethodView> = emptyList(),
    val notice: String? = null,
) {
    /**
     * The first non-empty list wins, checked in the order items, paymentMethods, methods; if all
     * three are empty, the result is empty.
     */
    fun resolvedItems(): List<PaymentMethodView> =
        items.ifEmpty { paymentMethods.ifEmpty { methods } }
}
