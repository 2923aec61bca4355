package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * 创建协议的请求入参。
 * 保留期默认 30 天。
 */
@Serializable
data class CreateAgreementRequest(
    val space: String = "personal",
    val docKind: String = "c2c_service",
    val tier: String? = null,
    val title: String,
    val reason: String,
    val amountCents: Long,
    val occurredOn: String,
    val startDate: String? = null,
    val endDate: String? = null,
    val method: String = "微信转账",
    val initiatorAlias: String? = null,
    val counterparty: String,
    val counterpartyPhone: String? = null,
    val signingMode: String = "remote",
    val clauses: List<AiClause> = emptyList(),
    /** 保留天数：默认 30 天 */
    val retentionDays: Int = 30,
)
