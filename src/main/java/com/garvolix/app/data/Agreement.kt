/*
 * Holds one agreement as a plain serializable record. Each property has a default, so an Agreement
 * can be built with no arguments, and JSON that lacks any key still decodes.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Dates and timestamps stay as unparsed strings. concessionHistory entries are raw JsonElement
 * values, so entries of any JSON shape decode without a fixed type.
 */
@Serializable
data class Agreement(
    val id: String = "",
    val space: String = "personal",
    val docKind: String = "c2c_service",
    val tier: String? = null,
    val title: String = "",
    val reason: String = "",
    val amountCents: Long = 0,
    val occurredOn: String = "",
    val startDate: String? = null,
    val endDate: String? = null,
    val method: String = "微信转账",
    val initiatorAlias: String? = null,
    val counterparty: String = "",
    val counterpartyPhoneMasked: String? = null,
    val signingMode: String = "remote",
    val status: String = "draft",
    val clauses: List<AiClause> = emptyList(),
    val concessionHistory: List<JsonElement> = emptyList(),
    val retentionDays: Int = 30,
    val contentHash: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
