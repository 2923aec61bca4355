/*
 * Holds a decoded listening payload with viewer details, pending and completed items, and a note.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Counts are stored fields, never computed from their lists, and defaults let absent keys decode.
 */
@Serializable
data class ListeningPendingResponse(
    val viewer: ListeningPendingViewer = ListeningPendingViewer(),
    val count: Int = 0,
    val items: List<ListeningPendingItem> = emptyList(),
    val completedCount: Int = 0,
    val completedItems: List<CompletedListeningItem> = emptyList(),
    val note: String = ""
)
