/*
 * Holds one enterprise notice decoded from JSON by kotlinx.serialization; because every property
 * has a default, missing keys decode to empty strings, nulls, an empty object or false instead of
 * failing.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The fields property stays an undecoded JsonObject, so callers must read its keys themselves.
 */
@Serializable
data class EnterpriseNoticeView(
    val id: String = "",
    val enterpriseId: String = "",
    val type: String = "",
    val title: String = "",
    val fields: JsonObject = JsonObject(emptyMap()),  // raw JSON
    val status: String = "",
    val senderPhoneMasked: String? = null,
    val senderName: String = "",
    val recipientPhoneMasked: String? = null,
    val recipientName: String = "",
    val objectionNote: String? = null,
    val sentAt: String? = null,
    val deliveredAt: String? = null,
    val ackedAt: String? = null,
    val createdAt: String? = null,
    val isRecipient: Boolean = false,
)
