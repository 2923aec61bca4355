/*
 * Serializable timed span of transcript text; every field has a default, so missing JSON keys
 * decode to zero or empty.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TranscribeSegment(
    val start: Double = 0.0,
    val end: Double = 0.0,
    val text: String = "",
)
