/*
 * Serializable preview whose fields all have defaults, so an empty object still decodes, with mode
 * falling back to "remote".
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InvitationPreview(
    val invitationId: String = "",
    val expiresAt: String? = null,
    val mode: String = "remote",
    val used: Boolean? = null,
    val receipt: Receipt? = null,
)
