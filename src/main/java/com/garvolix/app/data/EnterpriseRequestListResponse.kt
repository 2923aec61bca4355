/*
 * Serializable wrapper for a list of EnterpriseRequestView items, empty when the field is missing.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseRequestListResponse(
    val items: List<EnterpriseRequestView> = emptyList()
)
