/*
 * Request body for saving listening data; sources left at its empty default is not written to JSON
 * unless encodeDefaults is enabled.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListeningSaveRequest(
    val participants: List<ListeningParticipantPayload>,
    val records: List<ListeningRecordPayload>,
    val sources: List<ListeningSourcePayload> = emptyList(),
)
