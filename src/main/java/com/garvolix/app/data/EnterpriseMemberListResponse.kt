package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * A response without "items" decodes as an empty list.
 */
@Serializable
data class EnterpriseMemberListResponse(
    val items: List<EnterpriseMemberView> = emptyList(),
)
