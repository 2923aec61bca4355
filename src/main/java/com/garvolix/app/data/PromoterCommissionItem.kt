/*
 * Holds one serialized commission record whose name, tier, reason and amount fields arrive under
 * several alternative names, and resolves each to the first usable value. The net amount falls
 * back on the other two amount resolvers when no net field is set.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoterCommissionItem(
    val id: String = "",
    val orderNo: String = "",
    val maskedUserPhone: String = "",
    val userMasked: String = "",
    val phoneMasked: String = "",
    val tierKey: String = "",
    val tierName: String = "",
    val orderTierName: String = "",
    val baseAmountCents: Long = 0,
    val preTaxCents: Long = 0,
    val grossCents: Long = 0,
    val commissionCents: Long = 0,
    val taxWithheldCents: Long = 0,
    val withholdingCents: Long = 0,
    val taxCents: Long = 0,
    val netCents: Long = 0,
    val afterTaxCents: Long = 0,
    val payoutCents: Long = 0,
    val status: String = "pending",
    val reason: String? = null,
    val clawbackReason: String? = null,
    val observationEndsAt: String? = null,
    val settleAt: String? = null,
    val createdAt: String? = null,
) {
    /**
     * Skips blank fields in order and ends at a fixed placeholder, so it never returns blank.
     */
    fun resolvedMaskedUser(): String =
        maskedUserPhone.ifBlank { userMasked.ifBlank { phoneMasked.ifBlank { "用户***" } } }

    fun resolvedTierName(): String =
        orderTierName.ifBlank { tierName.ifBlank { tierKey } }

    /**
     * A non-blank clawbackReason wins; returns null when both are null or blank.
     */
    fun resolvedReason(): String? =
        clawbackReason?.takeIf { it.isNotBlank() } ?: reason?.takeIf { it.isNotBlank() }

    fun resolvedPreTaxCents(): Long =
        when {
            // Zero counts as unset, so a real zero falls through to the next field.
            preTaxCents != 0L -> preTaxCents
            grossCents != 0L -> grossCents
            else -> commissionCents
        }

    fun resolvedTaxWithheldCents(): Long =
        when {
            taxWithheldCents != 0L -> taxWithheldCents
            withholdingCents != 0L -> withholdingCents
            else -> taxCents
        }

    fun resolvedNetCents(): Long =
        when {
            netCents != 0L -> netCents
            afterTaxCents != 0L -> afterTaxCents
            // With pre-tax 1000 and tax 200 this gives 800; tax above pre-tax gives 0, not a
            // negative amount.
            payoutCents != 0L -> payoutCents
            else -> (resolvedPreTaxCents() - resolvedTaxWithheldCents()).coerceAtLeast(0L)
        }
}
