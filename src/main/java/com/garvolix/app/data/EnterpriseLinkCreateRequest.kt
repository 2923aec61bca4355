package com.garvolix.app.data

import kotlinx.serialization.Serializable

/** 创建关联请求体 */
@Serializable
data class EnterpriseLinkCreateRequest(
    val agreementId: String,
    val counterpartyEnterpriseId: String? = null,
    val counterpartyUscc: String? = null,
    val counterpartyName: String? = null,
)
