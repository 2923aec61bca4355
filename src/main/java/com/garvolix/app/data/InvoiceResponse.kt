package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * 发票 DTO：既可承载包裹形式 { invoice, notice }、空态 { message }，也可承载平铺的发票字段。
 *
 *   - 金额字段以"分"为单位（amountExclTaxCents/amountCents/taxCents/totalCents）。
 *   - 缺省时 isMock 为 true，sellerName/sellerTaxNo/itemName 取模拟开票主体的值。
 */
@Serializable
data class InvoiceResponse(
    // 包裹形式响应中的发票对象
    val invoice: InvoiceView? = null,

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
    val taxCents: Long = 0L,
    val totalCents: Long = 0L,
    val status: String = "issued",
    val isMock: Boolean = true,
    val mockLabel: String? = null,
    val redFlushReason: String? = null,
    val redFlushOfId: String? = null,
    val issuedAt: String? = null,
    val redFlushedAt: String? = null,
    val createdAt: String? = null,

    val notice: String? = null,

    val message: String? = null,
) {
    /** 有 invoice 包裹时直接返回，否则由平铺字段构造 InvoiceView。 */
    fun resolved(): InvoiceView = invoice ?: InvoiceView(
        id = id,
        invoiceNo = invoiceNo,
        orderId = orderId,
        titleId = titleId,
        invoiceType = invoiceType,
        titleType = titleType,
        buyerName = buyerName,
        buyerTaxNo = buyerTaxNo,
        buyerEmail = buyerEmail,
        sellerName = sellerName,
        sellerTaxNo = sellerTaxNo,
        itemName = itemName,
        amountExclTaxCents = amountExclTaxCents,
        amountCents = amountCents,
        taxRate = taxRate,
        taxRatePercent = taxRatePercent,
        taxCents = taxCents,
        totalCents = totalCents,
        status = status,
        isMock = isMock,
        mockLabel = mockLabel,
        redFlushReason = redFlushReason,
        redFlushOfId = redFlushOfId,
        issuedAt = issuedAt,
        redFlushedAt = redFlushedAt,
        createdAt = createdAt,
    )
}
