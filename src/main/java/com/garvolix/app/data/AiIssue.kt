/*
 * Serializable record of one AI-reported issue; every field has a default.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AiIssue(
    val id: String = "",
    val severity: String = "info",
    val title: String = "",
    val suggestion: String = "",
)
