/*
 * Holds one promoter's profile as decoded from JSON, with a default on every field so that absent
 * keys still decode. Several facts arrive under more than one field, and the helper members choose
 * among them.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The defaults give a profile with status "unapplied", commissionRateBps 2_000 (20% if read as
 * basis points) and monthlyCapCents 100_000, which is 1,000.00 in whole units.
 */
@Serializable
data class PromoterProfileView(
    val id: String = "",
    val status: String = "unapplied",
    val code: String = "",
    val promoterCode: String = "",
    val agentNo: String = "",
    val inviteCode: String = "",
    val displayName: String = "",
    val displayNameMasked: String = "",
    val region: String? = null,
    val examPassed: Boolean = false,
    val examPassedAt: String? = null,
    val examScore: Int? = null,
    val agreementsAccepted: JsonElement? = null,
    val commissionRateBps: Int = 2_000,
    val monthlyCapCents: Long = 100_000L,
    val rejectReason: String? = null,
    val reviewNote: String? = null,
    val stats: PromoterStatsView? = null,
    val installShortUrl: String? = null,
    val materials: List<PromoterMaterialView> = emptyList(),
    val attributedUsersCount: Int = 0,
    val attributedUsers: Int = 0,
    val paidOrdersCount: Int = 0,
    val paidOrders: Int = 0,
    val pendingCents: Long = 0L,
    val withdrawableCents: Long = 0L,
    val availableCents: Long = 0L,
    val settledCents: Long = 0L,
    val preTaxCents: Long = 0L,
    val taxWithheldCents: Long = 0L,
    val netCents: Long = 0L,
    val materialAdLabel: String? = null,
    val complianceNotice: String? = null,
    val createdAt: String? = null,
    val approvedAt: String? = null,
    val reviewedAt: String? = null
) {
    /**
     * The first non-blank value wins, in this order: promoterCode, then code, then agentNo. If all
     * three are blank, it returns agentNo blank.
     */
    fun resolvedPromoterCode(): String = promoterCode.ifBlank { code.ifBlank { agentNo } }
    /**
     * When both name fields are blank, it falls back to a fixed label.
     */
    fun resolvedDisplayName(): String = displayName.ifBlank { displayNameMasked.ifBlank { "推广员" } }
    /**
     * Either signal is enough on its own, so examPassed=false with examPassedAt set still counts
     * as passed.
     */
    val isExamPassed: Boolean get() = examPassed || !examPassedAt.isNullOrBlank()
    /**
     * A nested stats object is returned unchanged, even if the flat top-level counters differ.
     * Only when it is null are the counters copied field by field.
     */
    fun resolvedStats(): PromoterStatsView = stats ?: PromoterStatsView(
        attributedUsersCount = attributedUsersCount,
        attributedUsers = attributedUsers,
        paidOrdersCount = paidOrdersCount,
        paidOrders = paidOrders,
        pendingCents = pendingCents,
        withdrawableCents = withdrawableCents,
        availableCents = availableCents,
        settledCents = settledCents,
        preTaxCents = preTaxCents,
        taxWithheldCents = taxWithheldCents,
        netCents = netCents
    )
}
