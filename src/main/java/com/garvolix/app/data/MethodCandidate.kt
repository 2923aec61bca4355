/*
 * A serializable method candidate together with its source references.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

// MARK: - Methods

@Serializable
data class MethodCandidate(val id: String, val method: String, val sources: List<MethodSourceRef>) {
    /**
     * True when any source is confirmed by the speaker; an empty list gives false.
     */
    val speakerConfirmed: Boolean get() = sources.any { it.confirmedBySpeaker }
}
