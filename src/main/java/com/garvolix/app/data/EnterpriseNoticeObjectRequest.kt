/*
 * Serializable request body carrying one required reason string.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseNoticeObjectRequest(
    val reason: String,
)
