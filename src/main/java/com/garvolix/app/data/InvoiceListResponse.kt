/*
 * Holds an invoice list decoded from JSON that may use either an items or an invoices field.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceListResponse(
    val items: List<InvoiceView> = emptyList(),
    val invoices: List<InvoiceView> = emptyList(),
) {
    /**
     * Returns items when it has entries and falls back to invoices otherwise; both empty yields an
     * empty list.
     */
    fun resolvedItems(): List<InvoiceView> = if (items.isEmpty()) invoices else items
}
