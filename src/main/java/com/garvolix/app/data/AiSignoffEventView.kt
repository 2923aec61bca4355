/*
 * Holds one sign-off event with its attached materials; since every field has a default,
 * kotlinx.serialization can decode it even when keys are missing.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input fall back to "ai_mock" and "procurement_gate", and signer
 * phone, note and timestamps to null.
 */
@Serializable
data class AiSignoffEventView(
    val id: String = "",
    val enterpriseId: String = "",
    val initiatorKind: String = "ai_mock",
    val aiLabel: String = "AI 生成/建议（规则/mock，未接入真实模型）",
    val eventType: String = "procurement_gate",
    val title: String = "",
    val summary: String = "",
    val status: String = "",
    val signerPhoneMasked: String? = null,
    val signerName: String = "",
    val reservationNote: String? = null,
    val signedAt: String? = null,
    val createdAt: String? = null,
    val materials: List<AiSignoffMaterialView> = emptyList(),
    /** 当前用户是否为签署人 */
    val isSigner: Boolean = false,
)
