/*
 * Serializable result; every field has a default, so decoding tolerates missing keys.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * fallback defaults to null, keeping an absent flag distinct from false.
 */
@Serializable
data class AiExplainResult(
    val summary: String = "",
    val keyPoints: List<String> = emptyList(),
    val risks: List<String> = emptyList(),
    val whatItProves: List<String> = emptyList(),
    val whatItDoesNotProve: List<String> = emptyList(),
    val provider: String = "local",
    val fallback: Boolean? = null,
    val disclaimer: String = ""
)
