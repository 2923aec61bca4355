/*
 * Serializable wrapper whose item list decodes as empty when the field is absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceApplicationListResponse(
    val items: List<InvoiceApplicationView> = emptyList(),
)
