/*
 * Holds one listening record as a serializable value: subject and speaker keys with names, source,
 * input mode, raw text, status, and nested version and confirmation lists.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills absent keys: status becomes "pending", the
 * confirmation name and time null, and both lists empty.
 */
@Serializable
data class ListeningRecordView(
    val recordKey: String = "",
    val subjectParticipantKey: String = "",
    val subjectName: String = "",
    val saidByParticipantKey: String = "",
    val saidByName: String = "",
    val source: String = "",
    val inputMode: String = "",
    val rawText: String = "",
    val status: String = "pending",
    val confirmedByName: String? = null,
    val confirmedAt: String? = null,
    val versions: List<ListeningVersionView> = emptyList(),
    val confirmations: List<ListeningConfirmationView> = emptyList()
)
