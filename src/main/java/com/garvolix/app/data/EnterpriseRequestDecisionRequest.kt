/*
 * Serializable body holding a decision string plus an optional note that defaults to null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseRequestDecisionRequest(
    val decision: String,
    val note: String? = null
)
