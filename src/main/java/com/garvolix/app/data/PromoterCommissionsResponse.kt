/*
 * Decodes a commission payload whose list and totals may come under different keys, and resolves
 * each into one view.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoterCommissionsResponse(
    val items: List<PromoterCommissionItem> = emptyList(),
    val commissions: List<PromoterCommissionItem> = emptyList(),
    val summary: PromoterCommissionSummary? = null,
    val preTaxCents: Long = 0L,
    val taxWithheldCents: Long = 0L,
    val netCents: Long = 0L,
    val pendingCents: Long = 0L,
    val withdrawableCents: Long = 0L,
    val availableCents: Long = 0L,
    val settledCents: Long = 0L,
) {
    /**
     * A non-empty items list wins; otherwise commissions is returned, which may itself be empty.
     */
    fun resolvedItems(): List<PromoterCommissionItem> = items.ifEmpty { commissions }

    fun resolvedSummary(): PromoterCommissionSummary {
        // A nested summary is used unchanged; without one, the flat fields are copied, and
        // withdrawable takes the larger of withdrawableCents and availableCents, so 0 and 500 give
        // 500.
        return summary ?: PromoterCommissionSummary(
            preTaxCents = preTaxCents,
            taxWithheldCents = taxWithheldCents,
            netCents = netCents,
            pendingCents = pendingCents,
            withdrawableCents = maxOf(withdrawableCents, availableCents),
            availableCents = availableCents,
            settledCents = settledCents,
        )
    }
}
