/*
 * Defines one serializable draft record with a title, amount, counterparty, questions, confidence,
 * provider and clauses, which kotlinx.serialization can encode and decode.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field, with missing
 * values becoming empty strings, empty lists, null, "low" or "local".
 */
@Serializable
data class AiDraftResult(
    val title: String = "",
    val reason: String = "",
    val amountCents: Long? = null,
    val occurredOn: String? = null,
    val counterpartyName: String? = null,
    val counterpartyPhone: String? = null,
    val method: String? = null,
    val note: String? = null,
    val questions: List<String> = emptyList(),
    val confidence: String = "low",
    val provider: String = "local",
    val fallback: Boolean? = null,
    val disclaimer: String = "",
    val docKind: String? = null,
    val clauses: List<AiClause> = emptyList(),
)
