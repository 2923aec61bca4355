/*
 * Receipts with total, limit and offset, all required; unlike ReceiptList it has no defaults and
 * is not marked serializable.
 */
package com.garvolix.app.data

data class ReceiptPage(
    val items: List<Receipt>,
    val total: Int,
    val limit: Int,
    val offset: Int,
)
