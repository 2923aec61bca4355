package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Wire shape of a promoter exam question; absent fields fall back to defaults. */
@Serializable
data class PromoterExamQuestionRaw(
    val id: String = "",
    val title: String = "",
    val stem: String = "",
    val question: String = "",
    val prompt: String = "",
    val options: List<JsonElement> = emptyList(),
    val choices: List<JsonElement> = emptyList(),
    val isRedline: Boolean = false,
    val redline: Boolean = false
)
