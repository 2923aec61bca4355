/*
 * Holds a serializable snapshot of a draft session: its participants, utterance records, stage,
 * the draft's field values with their inferred, manual or confirmed flags, and lists of clauses,
 * questions, candidates and confirmations.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional, and a stored
 * snapshot missing a key decodes with that default.
 */
@Serializable
data class DraftSessionSnapshot(
    val schemaVersion: Int = 2,
    val savedAt: Long = 0L,
    val participants: List<DraftParticipant> = emptyList(),
    val records: List<UtteranceRecord> = emptyList(),
    val activeSpeakerId: String = "",
    val stage: String = "LISTEN",
    val hadOrganized: Boolean = false,
    val title: String = "",
    val titleInferred: Boolean = false,
    val reason: String = "",
    val reasonInferred: Boolean = false,
    val amountYuan: String = "",
    val amountChoiceId: String? = null,
    val amountManual: Boolean = false,
    val occurredOn: String = "",
    val method: String = "",
    val methodChoiceId: String? = null,
    val methodManual: Boolean = false,
    val methodInferred: Boolean = false,
    val initiatorAlias: String = "",
    val counterparty: String = "",
    val counterpartyInferred: Boolean = false,
    val counterpartyPhone: String = "",
    val signingMode: String = "",
    val settlementKind: String = "",
    val settlementMethodConfirmed: Boolean = false,
    val clauses: List<DraftClause> = emptyList(),
    val questions: List<DraftQuestion> = emptyList(),
    val amountCandidates: List<AmountCandidate> = emptyList(),
    val methodCandidates: List<MethodCandidate> = emptyList(),
    val deadlineEvidences: List<DeadlineEvidence> = emptyList(),
    val documentConfirmations: List<DocumentConfirmation> = emptyList(),
    val currentHolderId: String = "",
    val contentChangedAfterConfirm: Boolean = false,
    val aiUsed: Boolean = false
) {
    // This is a getter with no backing field, so it is not serialized. A snapshot without a
    // schemaVersion key decodes as 2 and is not legacy; only an explicit 0 or 1 makes it legacy.
    val isLegacy: Boolean get() = schemaVersion < 2
}
