/*
 * Holds one formatted document as a serializable value, joining its template text and key items,
 * the sender and recipient details, the per-item confirmations, the status and the sent, viewed
 * and confirmed times.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves any field
 * out; the masked phones, question and timestamps then stay null instead of empty strings.
 */
@Serializable
data class FormatDocView(
    val id: String = "",
    val enterpriseId: String = "",
    val templateId: String = "",
    val templateKey: String = "",
    val templateVersion: String = "",
    val templateBody: String = "",
    val keyItems: List<String> = emptyList(),
    val legalReviewFlag: Boolean = false,
    val status: String = "",
    val senderPhoneMasked: String? = null,
    val senderName: String = "",
    val recipientPhoneMasked: String? = null,
    val recipientName: String = "",
    val itemConfirmations: List<String> = emptyList(),
    val question: String? = null,
    val sentAt: String? = null,
    val viewedAt: String? = null,
    val confirmedAt: String? = null,
    val isRecipient: Boolean = false,
)
