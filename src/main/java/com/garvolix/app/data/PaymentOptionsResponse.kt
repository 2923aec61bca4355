/*
 * Serializable payment-options reply; defaults let missing keys decode as null or an empty method
 * list.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentOptionsResponse(
    val order: PaymentOrderSummary? = null,
    val methods: List<PaymentMethodOption> = emptyList(),
    val bankTransfer: BankTransferDetail? = null,
    val message: String? = null,
)
