/*
 * Decodes the promoter "me" response, which may carry a nested promoter profile, flat top-level
 * fields, or both. resolved() merges these into a single PromoterProfileView. Every property has a
 * default, so keys missing from the JSON fall back to defaults instead of failing decoding.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Money values are Long cent counts. status reads "unapplied" when its key is absent.
 * agreementsAccepted stays a raw JsonElement, so any JSON shape decodes.
 */
@Serializable
data class PromoterMeResponse(
    val promoter: PromoterProfileView? = null,
    // 平面字段：promoter 缺失或缺项时由 resolved() 回退使用。
    val status: String = "unapplied",
    val code: String = "",
    val promoterCode: String = "",
    val agentNo: String = "",
    val inviteCode: String = "",
    val displayName: String = "",
    val displayNameMasked: String = "",
    val region: String? = null,
    val examPassed: Boolean = false,
    val examScore: Int? = null,
    val agreementsAccepted: JsonElement? = null,
    val rejectReason: String? = null,
    val stats: PromoterStatsView? = null,
    val installShortUrl: String? = null,
    val materials: List<PromoterMaterialView> = emptyList(),
    val attributedUsersCount: Int = 0,
    val paidOrdersCount: Int = 0,
    val pendingCents: Long = 0,
    val withdrawableCents: Long = 0,
    val availableCents: Long = 0,
    val settledCents: Long = 0,
    val preTaxCents: Long = 0,
    val taxWithheldCents: Long = 0,
    val netCents: Long = 0,
    val complianceNotice: String? = null,
) {
    /**
     * With promoter present, the nested copy wins, and only three flat fields can fill in. stats
     * and installShortUrl are used when the nested value is null, and materials when the nested
     * list is empty; other flat fields are ignored. For example, nested materials [] with flat [a,
     * b] yields [a, b]. With promoter null, the view is built entirely from the flat fields.
     */
    fun resolved(): PromoterProfileView = promoter?.copy(
        stats = promoter.stats ?: stats,
        installShortUrl = promoter.installShortUrl ?: installShortUrl,
        materials = promoter.materials.ifEmpty { materials },
    ) ?: PromoterProfileView(
        status = status,
        code = code,
        promoterCode = promoterCode,
        agentNo = agentNo,
        inviteCode = inviteCode,
        displayName = displayName,
        displayNameMasked = displayNameMasked,
        region = region,
        examPassed = examPassed,
        examScore = examScore,
        agreementsAccepted = agreementsAccepted,
        rejectReason = rejectReason,
        stats = stats,
        installShortUrl = installShortUrl,
        materials = materials,
        attributedUsersCount = attributedUsersCount,
        paidOrdersCount = paidOrdersCount,
        pendingCents = pendingCents,
        withdrawableCents = withdrawableCents,
        availableCents = availableCents,
        settledCents = settledCents,
        preTaxCents = preTaxCents,
        taxWithheldCents = taxWithheldCents,
        netCents = netCents,
        complianceNotice = complianceNotice,
    )
}
