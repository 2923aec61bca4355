package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * AI 助填抽取出的、可写回登记表单的字段集。
 *
 * 所有字段都可空，缺省为 null。
 * [amountCents] 以分为单位。
 */
@Serializable
data class AiAssistFields(
    val title: String? = null,
    val reason: String? = null,
    val amountCents: Long? = null,
    val occurredOn: String? = null,
    val counterpartyName: String? = null,
    val counterpartyPhone: String? = null,
    /** 付款/收款方式：cash / wechat / alipay / bank / card / other */
    val method: String? = null,
    val note: String? = null,
)
