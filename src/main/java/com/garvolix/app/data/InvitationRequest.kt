/*
 * Serializable data with an optional guest phone and a mode that defaults to "remote".
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InvitationRequest(
    val guestPhone: String? = null,
    val mode: String = "remote",
)
