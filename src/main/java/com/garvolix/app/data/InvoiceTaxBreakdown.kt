/*
 * Carries one invoice's amounts as whole cents in Long values, plus a text rate label.
 */
package com.garvolix.app.data

data class InvoiceTaxBreakdown(
    val exclTaxCents: Long,
    val taxCents: Long,
    val totalCents: Long,
    val rateLabel: String,
)
