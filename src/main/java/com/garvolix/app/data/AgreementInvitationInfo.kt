/*
 * Holds one agreement invitation as a serializable record: its identifiers, link, mode, and
 * nullable expiry, view, use and decline fields.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any key: a missing mode
 * becomes "remote" and every other missing field becomes null.
 */
@Serializable
data class AgreementInvitationInfo(
    val id: String? = null,
    val token: String? = null,
    val inviteCode: String? = null,
    val url: String? = null,
    val mode: String = "remote",
    val expiresAt: String? = null,
    val viewedAt: String? = null,
    val usedAt: String? = null,
    val declinedAt: String? = null,
    val declineReason: String? = null,
)
