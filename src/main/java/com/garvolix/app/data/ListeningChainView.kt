/*
 * Serializable listening chain holding participant, record and source lists plus confirmation
 * summary.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding omit any field.
 */
@Serializable
data class ListeningChainView(
    val participants: List<ListeningParticipantView> = emptyList(),
    val records: List<ListeningRecordView> = emptyList(),
    val sources: List<ListeningSourceView> = emptyList(),
    val allConfirmed: Boolean = false,
    val pendingCount: Int = 0,
)
