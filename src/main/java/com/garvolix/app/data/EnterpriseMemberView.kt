/*
 * Serializable record whose fields all have defaults, so decoding accepts missing keys; only
 * phoneMasked and acceptedAt allow null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseMemberView(
    val id: String = "",
    val phoneMasked: String? = null,
    val name: String = "",
    val role: String = "",
    val extraRoles: List<String> = emptyList(),
    val status: String = "",
    val acceptedAt: String? = null,
)
