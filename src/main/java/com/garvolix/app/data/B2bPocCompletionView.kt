/*
 * Serializable view holding text, disclaimer and optional completedAt; poc and nonContract default
 * true, scoring false.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class B2bPocCompletionView(
    val text: String = "",
    val disclaimer: String = "",
    val completedAt: String? = null,
    val poc: Boolean = true,
    val scoring: Boolean = false,
    val nonContract: Boolean = true
)
