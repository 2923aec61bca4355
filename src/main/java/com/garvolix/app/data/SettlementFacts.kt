/*
 * Holds settlement facts in eleven named lists, each defaulting to empty so callers set only the
 * categories they have.
 */
package com.garvolix.app.data

/**
 * A category with no facts is an empty list, never null, so readers can iterate without null
 * checks.
 */
data class SettlementFacts(
    val batch: List<SettlementFact> = emptyList(),
    val reconciliation: List<SettlementFact> = emptyList(),
    val paid: List<SettlementFact> = emptyList(),
    val remaining: List<SettlementFact> = emptyList(),
    val dueDate: List<SettlementFact> = emptyList(),
    val depositAmount: List<SettlementFact> = emptyList(),
    val depositBasis: List<SettlementFact> = emptyList(),
    val refundDate: List<SettlementFact> = emptyList(),
    val refundMethod: List<SettlementFact> = emptyList(),
    val scope: List<SettlementFact> = emptyList(),
    val escalation: List<SettlementFact> = emptyList()
)
