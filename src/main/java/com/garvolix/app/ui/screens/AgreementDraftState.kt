/*
 * Holds one immutable snapshot of an agreement-drafting screen in a single data class with
 * defaults for every field, so a fresh instance needs no arguments. The fields group into a stage
 * marker, participant and utterance lists, in-progress edit and picker selections, drafted
 * agreement fields with their candidates and confirmations, busy flags, an error message and
 * local-restore markers. Because it is a data class, changes are made by producing new instances
 * with copy(), and equality compares every field.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.AmountCandidate
import com.garvolix.app.data.DeadlineEvidence
import com.garvolix.app.data.DocumentConfirmation
import com.garvolix.app.data.DraftClause
import com.garvolix.app.data.DraftParticipant
import com.garvolix.app.data.DraftQuestion
import com.garvolix.app.data.MethodCandidate
import com.garvolix.app.data.ParticipantRole
import com.garvolix.app.data.SettlementKind
import com.garvolix.app.data.UtteranceRecord

/**
 * A default instance starts at DraftStage.LISTEN with empty lists and map, space "personal",
 * docKind "c2c_service" and SettlementKind.GOODS. The edit and picker record or participant ids
 * default to null, while other ids such as activeSpeakerId and relayTargetId default to empty
 * strings. amountYuan is a String, so it keeps the amount as text rather than a parsed number.
 * Several drafted values sit beside a Boolean flag, such as title with titleInferred and method
 * with methodInferred and methodManual.
 */
data class AgreementDraftState(
    val stage: DraftStage = DraftStage.LISTEN,
    val participants: List<DraftParticipant> = emptyList(),
    val records: List<UtteranceRecord> = emptyList(),
    val activeSpeakerId: String = "",
    val draftInput: String = "",
    val relayMode: Boolean = false,
    val relayTargetId: String = "",
    val addingParticipant: Boolean = false,
    val newParticipantName: String = "",
    val newParticipantRole: ParticipantRole = ParticipantRole.COUNTERPARTY,
    val renamingParticipantId: String? = null,
    val renamingText: String = "",
    val editingRecordId: String? = null,
    val editingRestatement: String = "",
    val speakerPickerRecordId: String? = null,
    val expandedVersionsRecordId: String? = null,
    val listenHint: String? = null,
    val listenWarning: String? = null,
    val listeningSyncNote: String? = null,
    val space: String = "personal",
    val docKind: String = "c2c_service",
    val title: String = "",
    val titleInferred: Boolean = false,
    val reason: String = "",
    val reasonInferred: Boolean = false,
    val amountYuan: String = "",
    val amountChoiceId: String? = null,
    val amountManual: Boolean = false,
    val occurredOn: String = "",
    val method: String = "",
    val methodInferred: Boolean = false,
    val initiatorAlias: String = "",
    val counterparty: String = "",
    val counterpartyInferred: Boolean = false,
    val counterpartyPhone: String = "",
    val signingMode: String = "",
    val clauses: List<DraftClause> = emptyList(),
    val questions: List<DraftQuestion> = emptyList(),
    val amountCandidates: List<AmountCandidate> = emptyList(),
    val methodCandidates: List<MethodCandidate> = emptyList(),
    val methodChoiceId: String? = null,
    val methodManual: Boolean = false,
    val deadlineEvidences: List<DeadlineEvidence> = emptyList(),
    val documentConfirmations: Map<String, DocumentConfirmation> = emptyMap(),
    val settlementKind: SettlementKind = SettlementKind.GOODS,
    val settlementMethodConfirmed: Boolean = false,
    val contentChangedAfterConfirm: Boolean = false,
    val currentHolderId: String = "",
    val expandedTagKey: String? = null,
    val busyAi: Boolean = false,
    val busySave: Boolean = false,
    val busyTranscribe: Boolean = false,
    val error: String? = null,
    val listenStageUsed: Boolean = false,
    val aiUsed: Boolean = false,
    val hadOrganized: Boolean = false,
    val restoredFromLocal: Boolean = false,
    val restoreNotice: String? = null,
)
