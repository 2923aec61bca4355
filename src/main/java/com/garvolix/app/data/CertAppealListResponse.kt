/*
 * Serializable wrapper for a list of appeal views; a missing items field decodes as an empty list.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CertAppealListResponse(
    val items: List<CertAppealView> = emptyList(),
)
