/*
 * Holds one record for display: its text and template identity, an amount in cents, service
 * details, free-form JSON facts, a status string, nullable string timestamps for each lifecycle
 * step, confirmations and completion data, and disclaimer and notice text.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional when
 * decoding; an absent key yields an empty string or list, null, zero cents, status "sent", and
 * flags poc true, scoring false, nonContract true.
 */
@Serializable
data class B2bPocRecordView(
    val id: String = "",
    val poc: Boolean = true,
    val scoring: Boolean = false,
    val nonContract: Boolean = true,
    val title: String = "",
    val templateKey: String = "",
    val templateVersion: String = "",
    val body: String = "",
    val keyItems: List<String> = emptyList(),
    val amountCents: Long = 0,
    val servicePeriod: String = "",
    val serviceItems: List<String> = emptyList(),
    val facts: JsonObject = JsonObject(emptyMap()),
    val status: String = "sent",
    val relationship: B2bPocRelationshipView = B2bPocRelationshipView(),
    val createdByPhoneMasked: String? = null,
    val sentAt: String? = null,
    val viewedAt: String? = null,
    val acceptedAt: String? = null,
    val initiatorConfirmedAt: String? = null,
    val counterpartyConfirmedAt: String? = null,
    val completedAt: String? = null,
    val declinedByEnterpriseId: String? = null,
    val declinedReason: String? = null,
    val confirmations: List<B2bPocConfirmationView> = emptyList(),
    val completion: B2bPocCompletionView? = null,
    val completionText: String? = null,
    val disclaimer: String = "",
    val notice: String = "",
)
