/*
 * Serializable record of which participant confirmed a document and when; method falls back to a
 * fixed label when absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DocumentConfirmation(
    val participantId: String,
    val name: String,
    val confirmedAt: Long,
    val method: String = "本人操作（同一设备）"
)
