/*
 * Holds the order payload, taking its fields either nested under order or flattened at the top
 * level, along with optional invoice and red-flush data. resolved() returns the nested order
 * whenever it is present, so the top-level fields are then ignored entirely.
 * hasRedFlushedInvoice() turns the loosely typed red-flush field into a boolean.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 订单接口返回的形态：部分字段打平在顶层、部分嵌在 `order` 里，另可带 `invoice`。
 * 归一化在客户端做一次，屏幕只认一个 [BillingOrder]。
 */
@Serializable
data class BillingOrderResponse(
    val order: BillingOrder? = null,
    /** 红冲相关：后端回 true 或一份表头。 */
    val redFlushedInvoice: JsonElement? = null,
    val commissionClawedBack: Boolean = false,
    val invoice: InvoiceView? = null,
    // 打平在顶层的字段
    val id: String = "",
    val orderNo: String = "",
    val tierKey: String = "",
    val tierName: String = "",
    val channel: String = "",
    val amountCents: Long = 0,
    val status: String = "",
    val agreementId: String? = null,
    val invoiceId: String? = null,
    val invoiceStatus: String? = null,
    val refundReason: String? = null,
    val refundNo: String? = null,
    val createdAt: String? = null,
    val paidAt: String? = null,
    val refundedAt: String? = null,
    val notice: String? = null,
    val message: String? = null,
) {
    /**
     * A primitive counts only when its text equals "true" in any case, so true, "TRUE" and "true"
     * pass while 1 or "yes" do not; any object counts as present; arrays give false.
     */
    fun hasRedFlushedInvoice(): Boolean =
        when (val r = redFlushedInvoice) {
            // A missing field keeps the null default and reports no red flush; an explicit JSON
            // null is a primitive whose text is "null", so it also gives false.
            null -> false
            is JsonPrimitive -> r.content.equals("true", ignoreCase = true)
            is JsonObject -> true
            else -> false
        }

    /** 归一化为屏幕使用的 [BillingOrder]。 */
    fun resolved(): BillingOrder = order ?: BillingOrder(
        id = id,
        orderNo = orderNo,
        tierKey = tierKey,
        tierName = tierName,
        channel = channel,
        amountCents = amountCents,
        status = status,
        agreementId = agreementId,
        invoiceId = invoiceId,
        invoiceStatus = invoiceStatus,
        refundReason = refundReason,
        refundNo = refundNo,
        createdAt = createdAt,
        paidAt = paidAt,
        refundedAt = refundedAt,
    )
}
