/*
 * Holds one amount in cents with the references it came from, deriving display and yuan input text
 * and whether a non-AI source confirmed it.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/** A candidate amount together with the sources it came from. */
@Serializable
data class AmountCandidate(
    val id: String,
    val cents: Long,
    val sources: List<AmountSourceRef>,
    val fromAi: Boolean = false,
) {
    val display: String get() = AmountEvidence.display(cents)
    val yuanInput: String get() = AmountEvidence.yuanInput(cents)
    val speakerConfirmed: Boolean get() = sources.any { it.confirmedBySpeaker && !it.fromAi }
    val aiOnly: Boolean get() = fromAi && !speakerConfirmed
    /**
     * The emptiness check is needed because all() returns true on an empty list, so a candidate
     * with no sources is not a reference.
     */
    val isReference: Boolean get() = sources.isNotEmpty() && sources.all { it.isReference }
}
