/*
 * Serializable payload for creating an AI sign-off request, with preset event type and texts.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AiSignoffCreateRequest(
    val eventType: String = "procurement_gate",
    val title: String = "AI 采购门禁签核",
    val summary: String = "AI 检测到采购门禁，汇总 3 份材料请员工签核；AI 仅建议，不代替人工审批。",
    val recipientPhone: String,
    val recipientName: String = "",
)
