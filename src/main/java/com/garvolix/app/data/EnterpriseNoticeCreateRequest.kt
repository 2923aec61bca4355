package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Request body for creating a notice. */
@Serializable
data class EnterpriseNoticeCreateRequest(
    val type: String,
    val title: String,
    val recipientPhone: String,
    val recipientName: String = "",
    val fields: JsonObject = JsonObject(emptyMap()),
    val status: String = "sent",
)
