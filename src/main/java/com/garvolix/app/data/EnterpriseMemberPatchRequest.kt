package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Null fields are the ones the caller does not change.
 */
@Serializable
data class EnterpriseMemberPatchRequest(
    val role: String? = null,
    val status: String? = null,
    val extraRoles: List<String>? = null,
)
