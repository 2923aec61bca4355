/*
 * Holds one invoice as a kotlinx-serializable value in which every field has a default, so
 * decoding accepts absent keys; money is kept as Long cents, and resolvedTotalCents uses
 * totalCents when positive, otherwise amountCents (totalCents 0, amountCents 1200 gives 1200).
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults mark a record as issued and mock with a 0.06 tax rate; taxCents and totalCents are
 * stored as given and never computed here from amountExclTaxCents.
 */
@Serializable
data class InvoiceView(
    val id: String = "",
    val invoiceNo: String = "",
    val orderId: String = "",
    val titleId: String = "",
    val invoiceType: String = "electronic_normal",
    val titleType: String = "",
    val buyerName: String = "",
    val buyerTaxNo: String? = null,
    val buyerEmail: String? = null,
    val sellerName: String = "随身签平台（模拟开票主体）",
    val sellerTaxNo: String = "91110108MA01MOCK00",
    val itemName: String = "*信息技术服务*电子签约平台服务费",
    val amountExclTaxCents: Long = 0L,
    val amountCents: Long = 0L,
    val taxRate: Double = 0.06,
    val taxRatePercent: Double? = null,
    val taxCents: Long = 0,
    val totalCents: Long = 0,
    val status: String = "issued",
    val isMock: Boolean = true,
    val mockLabel: String? = null,
    val redFlushReason: String? = null,
    val redFlushOfId: String? = null,
    val issuedAt: String? = null,
    val redFlushedAt: String? = null,
    val createdAt: String? = null
) {
    // Falls back to amountCents when no positive total is set
    fun resolvedTotalCents(): Long = if (totalCents > 0) totalCents else amountCents
}
