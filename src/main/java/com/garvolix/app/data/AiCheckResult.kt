/*
 * Holds a check's level, issues and provider; the defaults fill in any key missing from decoded
 * JSON.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AiCheckResult(
    val level: String = "ok",
    val issues: List<AiIssue> = emptyList(),
    val provider: String = "local",
    val fallback: Boolean? = null,
    val disclaimer: String = "",
)
