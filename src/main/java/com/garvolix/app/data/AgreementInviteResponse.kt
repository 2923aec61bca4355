/*
 * Serializable invite reply in which token and url must be present, while inviteCode, expiresAt
 * and mode fall back to their defaults when absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AgreementInviteResponse(
    val token: String,
    val inviteCode: String? = null,
    val url: String,
    val expiresAt: String? = null,
    val mode: String = "remote",
)
