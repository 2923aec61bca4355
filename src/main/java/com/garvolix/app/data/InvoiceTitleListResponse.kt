/*
 * Holds invoice titles decoded from JSON that may use either an items or a titles field.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceTitleListResponse(
    val items: List<InvoiceTitle> = emptyList(),
    val titles: List<InvoiceTitle> = emptyList(),
) {
    /**
     * Returns items when it has entries and falls back to titles otherwise.
     */
    fun resolvedItems(): List<InvoiceTitle> = if (items.isEmpty()) titles else items
}
