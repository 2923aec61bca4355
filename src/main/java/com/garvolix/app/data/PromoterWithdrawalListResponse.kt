/*
 * Holds withdrawal views that may arrive under either of two JSON keys.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoterWithdrawalListResponse(
    val items: List<PromoterWithdrawalView> = emptyList(),
    val withdrawals: List<PromoterWithdrawalView> = emptyList(),
) {
    /**
     * Uses withdrawals only when items is empty.
     */
    fun resolvedItems(): List<PromoterWithdrawalView> = items.ifEmpty { withdrawals }
}
