package com.garvolix.app.data

/**
 * orderId and titleId pass through untrimmed; only the type is normalised, ignoring case.
 */
suspend fun CommercialRepository.createInvoice(
    invoiceType: String?,
    orderId: String,
    titleId: String,
): InvoiceResponse = api.createInvoice(
    CreateInvoiceRequest(
        orderId = orderId,
        titleId = titleId,
        // Any type mentioning "special" is treated as a special invoice; everything else is normal.
        invoiceType = if (!invoiceType.isNullOrBlank() && invoiceType.contains("special", true)) "special" else "normal",
    ),
)
