package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to blank text and no segments.
 */
@Serializable
data class TranscribeResponse(
    val text: String = "",
    val segments: List<TranscribeSegment> = emptyList(),
)
