/*
 * Holds promoter statistics read by kotlinx.serialization, where some counts and cent amounts come
 * under alternative field names and default to zero when absent. The resolved methods merge each
 * group into one value by taking the largest, or by preferring a positive direct total over the
 * sum of its parts.
 */
package com.garvolix.app.data

import kotlin.math.max
import kotlinx.serialization.Serializable

@Serializable
data class PromoterStatsView(
    val attributedUsersCount: Int = 0,
    val attributedUsers: Int = 0,
    val paidOrdersCount: Int = 0,
    val paidOrders: Int = 0,
    val pendingCents: Long = 0,
    val pendingGrossCents: Long = 0,
    val pendingNetCents: Long = 0,
    val settleableGrossCents: Long = 0,
    val settleableTaxCents: Long = 0,
    val settleableNetCents: Long = 0,
    val withdrawnTotalCents: Long = 0,
    val paidWithdrawalCents: Long = 0,
    val monthlyUsedCents: Long = 0,
    val monthlyCapCents: Long = 0,
    val openComplaintsCount: Int = 0,
    val withdrawableCents: Long = 0,
    val availableCents: Long = 0,
    val settledCents: Long = 0,
    val preTaxCents: Long = 0,
    val taxWithheldCents: Long = 0,
    val netCents: Long = 0,
) {
    fun resolvedUsersCount(): Int =
        max(attributedUsersCount, attributedUsers)

    fun resolvedOrdersCount(): Int =
        max(paidOrdersCount, paidOrders)

    /**
     * With pendingCents 0, gross 1200 and net 1000, the largest of the three gives 1200.
     */
    fun resolvedPendingCents(): Long =
        max(pendingCents, max(pendingGrossCents, pendingNetCents))

    fun resolvedWithdrawableCents(): Long =
        max(withdrawableCents, max(availableCents, settleableNetCents))

    /**
     * A preTaxCents of zero or below falls back to the sum, so pending gross 500 plus settleable
     * gross 300 gives 800.
     */
    fun resolvedPreTaxCents(): Long =
        if (preTaxCents > 0) preTaxCents else pendingGrossCents + settleableGrossCents

    fun resolvedTaxWithheldCents(): Long =
        if (taxWithheldCents > 0) taxWithheldCents else settleableTaxCents

    /**
     * Sums the pending and settleable net parts when netCents is not positive.
     */
    fun resolvedNetCents(): Long =
        if (netCents > 0) netCents else pendingNetCents + settleableNetCents
}
