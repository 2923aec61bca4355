package com.garvolix.app.ui.screens

/** 意见反馈表单状态。category 默认 "suggestion"。 */
data class FeedbackUiState(
    val category: String = "suggestion",
    val content: String = "",
    val contact: String = "",
    val submitting: Boolean = false,
    val success: Boolean = false,
    val error: String? = null,
)
