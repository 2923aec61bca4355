/*
 * Serializable list of receipts with paging numbers; fields absent from the input default to no
 * items, total 0, limit 20 and offset 0.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptList(
    val items: List<Receipt> = emptyList(),
    val total: Int = 0,
    val limit: Int = 20,
    val offset: Int = 0,
)
