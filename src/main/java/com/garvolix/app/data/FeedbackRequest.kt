package com.garvolix.app.data

import kotlinx.serialization.Serializable

/** 意见反馈提交体 */
@Serializable
data class FeedbackRequest(
    val category: String,
    val content: String,
    val contact: String? = null,
    val appVersion: String? = null,
    val platform: String,
)
