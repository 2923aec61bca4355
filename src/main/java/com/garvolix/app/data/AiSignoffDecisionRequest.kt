package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Request body for a sign-off decision.
 */
@Serializable
data class AiSignoffDecisionRequest(
    val decision: String,
    val reservation: String? = null
)
