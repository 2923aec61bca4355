/*
 * Revise result: success carries a record list plus one record, and each failure variant carries a
 * message.
 */
package com.garvolix.app.data

sealed interface ReviseOutcome {
  data class Revised(val records: List<UtteranceRecord>, val record: UtteranceRecord) : ReviseOutcome
  data class NotFound(val message: String) : ReviseOutcome
  data class RejectedNotSelf(val message: String) : ReviseOutcome
  data class Invalid(val message: String) : ReviseOutcome
}
