/*
 * Serializable reply wrapping a check result, tagged by kind.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Absent JSON fields fall back to kind "check" and an empty AiCheckResult.
 */
@Serializable
data class AiCheckResponse(
    val kind: String = "check",
    val result: AiCheckResult = AiCheckResult(),
)
