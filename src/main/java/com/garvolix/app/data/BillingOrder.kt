/*
 * A serializable billing order with defaults on every field, so absent keys decode as empty, zero
 * or null. Two helpers read invoice data from the flat fields first and fall back to the nested
 * invoice reference.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BillingOrder(
    val id: String = "",
    val orderNo: String = "",
    val tierKey: String = "",
    val tierName: String = "",
    val channel: String = "",
    val amountCents: Long = 0L,
    val status: String = "",
    val agreementId: String? = null,
    val invoiceId: String? = null,
    val invoiceStatus: String? = null,
    val invoice: BillingOrderInvoiceRef? = null,
    val refundReason: String? = null,
    val refundNo: String? = null,
    val createdAt: String? = null,
    val paidAt: String? = null,
    val refundedAt: String? = null,
) {
    /**
     * Invoice id may come from flat fields or nested ref.
     */
    fun resolvedInvoiceId(): String? =
        invoiceId?.takeIf { it.isNotBlank() } ?: invoice?.id?.takeIf { it.isNotBlank() }

    /**
     * Works like resolvedInvoiceId. A blank flat status counts as absent, so invoiceStatus " "
     * with invoice.status "paid" yields "paid". The result is null when both are null or blank.
     */
    fun resolvedInvoiceStatus(): String? =
        invoiceStatus?.takeIf { it.isNotBlank() } ?: invoice?.status?.takeIf { it.isNotBlank() }
}
