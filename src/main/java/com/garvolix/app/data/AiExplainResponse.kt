/*
 * Serializable explain reply; when kind or result is missing, decoding falls back to "explain" and
 * a default-constructed AiExplainResult.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AiExplainResponse(
    val kind: String = "explain",
    val result: AiExplainResult = AiExplainResult()
)
