/*
 * Serializable reference to an order's invoice, with any field left out decoding as an empty
 * string.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BillingOrderInvoiceRef(
    val id: String = "",
    val invoiceNo: String = "",
    val status: String = ""
)
