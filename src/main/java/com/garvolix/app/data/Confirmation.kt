package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * 확정 기록 — 누가(actor_role) 언제(confirmed_at) 확정했는지다.
 */
@Serializable
data class Confirmation(
    val actor_role: String,
    val confirmed_at: String,
)
