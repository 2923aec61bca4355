package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Contract-evidence payload: a canonicalText bundle and a SHA-256
 * hash for an agreement.
 */
@Serializable
data class AgreementEvidenceResponse(
    val agreementId: String,
    val sha256: String,
    val canonicalText: String,
    val canonicalVersion: String? = null,
    val createdAt: String? = null,
)
