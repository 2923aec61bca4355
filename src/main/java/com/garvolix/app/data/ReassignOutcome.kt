/*
 * Closed result set: success carries the record list plus one record, while both failures carry
 * only a message.
 */
package com.garvolix.app.data

sealed interface ReassignOutcome {
    data class Reassigned(
        val records: List<UtteranceRecord>,
        val record: UtteranceRecord,
    ) : ReassignOutcome

    data class NotFound(val message: String) : ReassignOutcome
    data class Invalid(val message: String) : ReassignOutcome
}
