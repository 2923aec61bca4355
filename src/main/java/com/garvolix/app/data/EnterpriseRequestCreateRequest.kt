/*
 * Serializable payload of type, title, a JSON object of fields and a status; when decoding, only
 * type and title must be present, since fields defaults to an empty object and status to
 * "pending".
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class EnterpriseRequestCreateRequest(
    val type: String,
    val title: String,
    val fields: JsonObject = JsonObject(emptyMap()),
    val status: String = "pending",
)
