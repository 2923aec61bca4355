/*
 * Serializable body holding a member's phone, name and role.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseMemberInviteRequest(
    val phone: String,
    val name: String,
    val role: String,
)
