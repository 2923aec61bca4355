/*
 * Labeled fact text tied to a source label and record id.
 */
package com.garvolix.app.data

data class SettlementFact(
  val label: String,
  val text: String,
  val sourceLabel: String,
  val recordId: String,
)
