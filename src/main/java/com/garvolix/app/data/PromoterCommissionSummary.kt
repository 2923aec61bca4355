/*
 * Promoter commission amounts in whole cents as Long; each field defaults to 0, so absent JSON
 * keys decode as zero.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoterCommissionSummary(
    val preTaxCents: Long = 0,
    val taxWithheldCents: Long = 0,
    val netCents: Long = 0,
    val pendingCents: Long = 0,
    val withdrawableCents: Long = 0,
    val availableCents: Long = 0,
    val settledCents: Long = 0,
)
