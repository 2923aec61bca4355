package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Response body that may carry the title under `title`, under `invoiceTitle`, or as flat fields.
 * [resolved] returns whichever form is present.
 */
@Serializable
data class InvoiceTitleResponse(
    val title: InvoiceTitle? = null,
    val invoiceTitle: InvoiceTitle? = null,
    // Fall back to flat fields if the body wasn't wrapped in `title` for this particular call.
    val id: String = "",
    val kind: String = "",
    val type: String = "",
    val titleType: String = "",
    val name: String = "",
    val taxNo: String? = null,
    val taxId: String? = null,
    val email: String = "",
    val address: String? = null,
    val phoneNum: String? = null,
    val phone: String? = null,
    val bankName: String? = null,
    val bankAccount: String? = null,
    val isDefault: Boolean = false,
    val hasInvoices: Boolean = false,
    val createdAt: String? = null,
    val message: String? = null,
) {
    /**
     * A non-null `title` wins even when `invoiceTitle` is also present. With neither wrapper, the
     * flat fields are copied, so an empty body still yields a title with empty strings, nulls and
     * false flags. `message` is never copied.
     */
    fun resolved(): InvoiceTitle = title ?: invoiceTitle ?: InvoiceTitle(
        id = id,
        kind = kind,
        type = type,
        titleType = titleType,
        name = name,
        taxNo = taxNo,
        taxId = taxId,
        email = email,
        address = address,
        phoneNum = phoneNum,
        phone = phone,
        bankName = bankName,
        bankAccount = bankAccount,
        isDefault = isDefault,
        hasInvoices = hasInvoices,
        createdAt = createdAt,
    )
}
