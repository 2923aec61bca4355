/*
 * Decodes billing tiers, which may arrive under either of two list keys, with defaults filling any
 * missing field.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BillingTiersResponse(
    val items: List<BillingTier> = emptyList(),
    val tiers: List<BillingTier> = emptyList(),
    val notice: String? = null,
    val compliance: BillingCompliance = BillingCompliance(),
) {
    /**
     * Uses items unless it is empty, then tiers, so items wins when both hold entries.
     */
    fun resolvedItems(): List<BillingTier> = items.ifEmpty { tiers }
}
