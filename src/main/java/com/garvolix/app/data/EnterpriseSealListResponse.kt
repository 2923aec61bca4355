/*
 * Lists seal views; a missing items field decodes as an empty list.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseSealListResponse(
    val items: List<EnterpriseSealView> = emptyList()
)
