/*
 * Immutable snapshot of the AI assist screen; starts loading, with no results, error or sign-out
 * flag.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.AiCheckResult
import com.garvolix.app.data.AiExplainResult

data class AiAssistUiState(
    val loading: Boolean = true,
    val explain: AiExplainResult? = null,
    val check: AiCheckResult? = null,
    val error: String? = null,
    val unauthorized: Boolean = false,
)
