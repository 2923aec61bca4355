/*
 * Describes one invoice application as a serializable value whose fields all have defaults, so
 * absent keys decode without error.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * A record missing isSimulated decodes as simulated, because that default is true while
 * providerConfigured defaults to false.
 */
@Serializable
data class InvoiceApplicationView(
    val id: String = "",
    val orderId: String = "",
    val status: String = "",
    val providerConfigured: Boolean = false,
    val isSimulated: Boolean = true,
    val invoiceType: String = "",
    val amountCents: Long = 0,
    val createdAt: String? = null,
    val message: String? = null,
)
