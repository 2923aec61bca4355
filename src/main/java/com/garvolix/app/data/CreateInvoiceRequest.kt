/*
 * Serializable invoice request needing orderId and titleId; invoiceType is optional and defaults
 * to null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateInvoiceRequest(
    val orderId: String,
    val titleId: String,
    val invoiceType: String? = null,
)
