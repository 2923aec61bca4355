/*
 * Serializable paged agreement result; missing fields default to an empty list, limit 20, offset
 * 0.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AgreementList(
    val items: List<Agreement> = emptyList(),
    val total: Int = 0,
    val limit: Int = 20,
    val offset: Int = 0,
)
