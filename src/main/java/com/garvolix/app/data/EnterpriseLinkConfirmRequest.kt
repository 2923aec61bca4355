package com.garvolix.app.data

import kotlinx.serialization.Serializable

/** 当事方确认请求体，携带签名人手机号 */
@Serializable
data class EnterpriseLinkConfirmRequest(
    val signerMemberPhone: String,
)
