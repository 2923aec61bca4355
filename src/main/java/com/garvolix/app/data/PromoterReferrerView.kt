/*
 * Holds a serializable promoter record whose fields all default to blank or null, so absent keys
 * still decode, plus helpers that pick the first non-blank name and code.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * 当前归属的推广员信息，名称字段均为掩码。
 */
@Serializable
data class PromoterReferrerView(
    val id: String = "",
    val attributionId: String = "",
    val promoterId: String = "",
    val promoterCode: String = "",
    val code: String = "",
    val inviteCode: String = "",
    val maskedName: String = "",
    val displayNameMasked: String = "",
    val referrerMaskedName: String = "",
    val region: String? = null,
    val boundAt: String? = null,
    val windowExpiresAt: String? = null,
    val has_rule_confirmation: Boolean? = null,
) {
    /**
     * Tries displayNameMasked, then maskedName, then referrerMaskedName, else a fixed label; a
     * blank display name with maskedName "A*" yields "A*".
     */
    fun resolvedName(): String =
        displayNameMasked.ifBlank { maskedName.ifBlank { referrerMaskedName.ifBlank { "推广员" } } }

    /**
     * Unlike resolvedName there is no fixed fallback: if promoterCode and code are blank,
     * inviteCode is returned even when blank.
     */
    fun resolvedCode(): String =
        promoterCode.ifBlank { code.ifBlank { inviteCode } }
}
