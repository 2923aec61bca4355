/*
 * Holds one enterprise request as a client-side view, with free-form JSON fields, required roles,
 * status, masked phone numbers, timestamps and whether the viewer owns it.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so kotlinx.serialization can decode JSON that omits any key, for
 * example an empty fields object.
 */
@Serializable
data class EnterpriseRequestView(
    val id: String = "",
    val enterpriseId: String = "",
    val type: String = "",
    val title: String = "",
    val fields: JsonObject = JsonObject(emptyMap()),
    val requiredRoles: List<String> = emptyList(),
    val status: String = "",
    val applicantPhoneMasked: String? = null,
    val applicantName: String = "",
    val approverPhoneMasked: String? = null,
    val note: String? = null,
    val createdAt: String? = null,
    val decidedAt: String? = null,
    val isMine: Boolean = false,
)
