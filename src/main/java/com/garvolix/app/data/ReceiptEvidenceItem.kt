/*
 * Pairs a receipt field with its text, a label and a record id.
 */
package com.garvolix.app.data

data class ReceiptEvidenceItem(
    val field: ReceiptField,
    val text: String,
    val label: String,
    val recordId: String,
)
