package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * 格式文档创建请求。
 * [templateKey] 为模板键；[recipientName] 取默认值（空串）时不写入载荷。
 */
@Serializable
data class FormatDocCreateRequest(
    val templateKey: String,
    val recipientPhone: String,
    /** 空 = 未指定接收方姓名。 */
    val recipientName: String = "",
)
