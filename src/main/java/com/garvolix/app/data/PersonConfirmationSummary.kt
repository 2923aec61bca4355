/*
 * Per-participant tally of confirmations, deriving pending count and completion from total and
 * confirmed.
 */
package com.garvolix.app.data

data class PersonConfirmationSummary(
    val participantId: String,
    val name: String,
    val role: ParticipantRole,
    val total: Int,
    val confirmed: Int
) {
    val isRecorder: Boolean get() = role == ParticipantRole.INITIATOR_RECORDER
    val pending: Int get() = total - confirmed
    /**
     * True only when confirmed equals total exactly.
     */
    val allConfirmed: Boolean get() = pending == 0
}
