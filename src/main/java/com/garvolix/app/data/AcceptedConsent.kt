package com.garvolix.app.data

import kotlinx.serialization.Serializable

// ── Legal-consent models ────────────────────────────────────────────────

@Serializable
data class AcceptedConsent(
    val version: String = "",
    val acceptedAt: String? = null,
)
