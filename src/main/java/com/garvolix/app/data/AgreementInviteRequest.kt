/*
 * Serializable invite payload holding an optional guest phone, with mode defaulting to "remote"
 * when not given.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AgreementInviteRequest(
    val guestPhone: String? = null,
    val mode: String = "remote",
)
