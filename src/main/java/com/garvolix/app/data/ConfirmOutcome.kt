/*
 * Sealed set of confirm results, so a when expression over them needs no else branch.
 */
package com.garvolix.app.data

sealed interface ConfirmOutcome {
    data class Confirmed(
        val records: List<UtteranceRecord>,
        val record: UtteranceRecord,
    ) : ConfirmOutcome

    /**
     * Has the same fields as Confirmed, so callers get the record list either way.
     */
    data class AlreadyConfirmed(
        val records: List<UtteranceRecord>,
        val record: UtteranceRecord,
    ) : ConfirmOutcome

    data class RejectedNotSelf(val message: String) : ConfirmOutcome

    data class NotFound(val message: String) : ConfirmOutcome
}
