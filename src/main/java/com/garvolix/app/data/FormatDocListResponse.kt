/*
 * Serializable wrapper for a list of FormatDocView values; an absent items field decodes as an
 * empty list.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FormatDocListResponse(
    val items: List<FormatDocView> = emptyList(),
)
