package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * A response without "items" decodes as an empty list: no enterprise found.
 */
@Serializable
data class EnterpriseLookupResponse(
    val items: List<EnterpriseLookupItem> = emptyList(),
)
