/*
 * Serializable billing tier whose resolvers choose among duplicate key, name and price fields; a
 * zero resolved price also marks it free.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BillingTier(
    val key: String = "",
    val tierKey: String = "",
    val tierName: String = "",
    val name: String = "",
    val title: String = "",
    val priceCents: Long = 0,
    val amountCents: Long = 0,
    val fixedCommissionCents: Long = 0,
    val description: String = "",
    val scope: String = "",
    val retentionDays: Int = 30,
    val free: Boolean = false,
    val commissionEligible: Boolean = true,
    val features: List<String> = emptyList()
) {
    fun resolvedKey(): String = tierKey.ifBlank { key }
    /**
     * Falls through tierName, name, title, then the resolved key.
     */
    fun resolvedName(): String = tierName.ifBlank { name.ifBlank { title } }.ifBlank { resolvedKey() }
    /**
     * E.g. priceCents 0, amountCents 499 yields 499.
     */
    fun resolvedPriceCents(): Long = if (priceCents <= 0 && amountCents != 0L) amountCents else priceCents
    val isFreeTier: Boolean get() = free || resolvedPriceCents() == 0L
}
