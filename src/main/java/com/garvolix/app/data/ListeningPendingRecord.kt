/*
 * A serializable record of pending text, where every field is a string defaulting to empty and
 * createdAt defaults to null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization can decode input that omits any key.
 */
@Serializable
data class ListeningPendingRecord(
    val recordKey: String = "",
    val subjectName: String = "",
    val saidByName: String = "",
    val source: String = "",
    val rawText: String = "",
    val status: String = "",
    val createdAt: String? = null,
)
