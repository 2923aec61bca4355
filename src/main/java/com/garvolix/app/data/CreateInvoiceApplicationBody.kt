/*
 * Serializable body for creating an invoice for an order; invoiceType defaults to "normal", and
 * the title and buyer fields may stay null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateInvoiceApplicationBody(
    val orderId: String,
    val invoiceType: String = "normal",
    val titleId: String? = null,
    val buyerName: String? = null,
    val buyerTaxNo: String? = null,
    val buyerEmail: String? = null,
)
