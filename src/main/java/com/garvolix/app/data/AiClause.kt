/*
 * Serializable clause record whose fields all carry default values.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding succeed when keys are missing from the input.
 */
@Serializable
data class AiClause(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val source: String = "ai",
    val confirmed: Boolean = false,
    val concessionLabel: String? = null,
    val originalContent: String? = null,
)
