package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so a payload with either key decodes.
 */
@Serializable
data class BillingOrderListResponse(
    val items: List<BillingOrder> = emptyList(),
    val orders: List<BillingOrder> = emptyList(),
) {
    // Falls back to orders when items is empty.
    fun resolvedItems(): List<BillingOrder> = if (items.isEmpty()) orders else items
}
