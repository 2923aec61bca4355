package com.garvolix.app.data

import kotlinx.serialization.Serializable

/** 意见反馈提交结果 */
@Serializable
data class FeedbackResponse(
    val id: String? = null,
    val status: String? = null,
    val createdAt: String? = null,
)
