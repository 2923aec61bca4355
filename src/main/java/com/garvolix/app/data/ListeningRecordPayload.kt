/*
 * Serializable record of one remark: whom it concerns, who said it, where from, its raw text and
 * its versions.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * The generated serializer lets inputMode be missing from input, in which case it becomes "typed".
 */
@Serializable
data class ListeningRecordPayload(
    val recordKey: String,
    val subjectParticipantKey: String,
    val subjectName: String,
    val saidByParticipantKey: String,
    val saidByName: String,
    val source: String,
    val inputMode: String = "typed",
    val rawText: String,
    val versions: List<ListeningVersionPayload>
)
