/*
 * Holds invitation data for kotlinx.serialization, with nullable flags and an optional nested
 * agreement.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key; mode then becomes
 * "remote".
 */
@Serializable
data class AgreementInvitationPreview(
    val invitationId: String = "",
    val token: String? = null,
    val inviteCode: String? = null,
    val expiresAt: String? = null,
    val mode: String = "remote",
    val used: Boolean? = null,
    val declined: Boolean? = null,
    val agreement: Agreement? = null
)
