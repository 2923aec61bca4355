package com.garvolix.app.data

import kotlinx.serialization.Serializable

/** 草稿问题。 */
@Serializable
data class DraftQuestion(
    val id: String,
    val text: String,
    val sourceLabel: String,
    val fromAi: Boolean = false,
)
