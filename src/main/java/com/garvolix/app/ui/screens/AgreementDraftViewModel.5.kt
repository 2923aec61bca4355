package com.garvolix.app.ui.screens

import android.content.Context
import androidx.lifecycle.ViewModel
import com.garvolix.app.data.AmountEvidence
import com.garvolix.app.data.ChooseAmountOutcome
import com.garvolix.app.data.ListenSession
import com.garvolix.app.data.ReassignOutcome
import com.garvolix.app.data.ReviseOutcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AgreementDraftViewModel(
    private val app: GarvoLixApp,
    private val applicationContext: Context,
    private val defaultLabel: String,
) : ViewModel() {
    /**
     * Built once from the app state loaded at construction; later changes to that state are not
     * picked up here.
     */
    private val _state = MutableStateFlow(initialState(app.loadAppState(), defaultLabel))

    /**
     * Notes that the item waits for its subject's own confirmation and says who
     * must confirm it before the draft can be tidied up.
     */
    fun markKeepPending(recordId: String) {
        val snap = _state.value
        // An unknown id is ignored without any message.
        val rec = snap.records.find { it.id == recordId } ?: return
        _state.update {
            it.copy(
                noticeMessage =
                    "已记着：${ListenSession.labelOf(snap.records, recordId)}" +
                        " 等 ${rec.subjectName} 本人确认，确认前不能整理。",
                errorMessage = null,
            )
        }
    }

    // ── Restatement revision loop ─────────────────────────

    /** Open the inline editor on the selected speaker's disputed verbatim. */
    fun startEditRestatement(recordId: String) {
        val snap = _state.value
        val rec = snap.records.find { it.id == recordId } ?: return
        // A mismatched speaker gets an error and the editor is not opened; saving is checked again
        // by ListenSession.revise.
        if (rec.subjectId != snap.activeSpeakerId) {
            _state.update {
                it.copy(
                    errorMessage =
                        "只有${rec.subjectName}本人能改自己说的话；" +
                            "请把手机交给${rec.subjectName}。",
                )
            }
            return
        }
        _state.update {
            it.copy(editingRecordId = recordId, editingRestatement = rec.current.text, errorMessage = null)
        }
    }

    fun updateEditingRestatement(text: String) {
        _state.update { it.copy(editingRestatement = text) }
    }

    fun cancelEditRestatement() {
        // Clears the text as well, so the next edit starts again from the record's current text.
        _state.update { it.copy(editingRecordId = null, editingRestatement = "") }
    }

    /**
     * Saves the edited restatement as a new version via [ListenSession.revise]; the
     * prior version is kept. Only the subject of the item may save; any refusal is
     * shown as an error. After saving, the subject has to confirm the new version.
     */
    fun saveRestatement() {
        val snap = _state.value
        // Nothing happens when no editor is open.
        val recordId = snap.editingRecordId ?: return
        // On any refusal the editor stays open with the typed text kept, so the speaker can
        // correct it and save again.
        when (val out = ListenSession.revise(
            snap.records, snap.participants, recordId, snap.activeSpeakerId, snap.editingRestatement,
        )) {
            is ReviseOutcome.Revised -> {
                _state.update {
                    it.copy(
                        records = out.records,
                        editingRecordId = null,
                        editingRestatement = "",
                        noticeMessage =
                            "第 ${out.record.versionCount} 版已保存（前一版保留着，不覆盖）；" +
                                "请${out.record.subjectName}本人现在点「对，就是这个意思」再确认一次，" +
                                "确认后才能整理。",
                        errorMessage = null,
                    )
                }
            }
            is ReviseOutcome.RejectedNotSelf ->
                _state.update { it.copy(errorMessage = out.message) }
            is ReviseOutcome.Invalid ->
                _state.update { it.copy(errorMessage = out.message) }
            is ReviseOutcome.NotFound ->
                _state.update { it.copy(errorMessage = out.message) }
        }
    }

    // ── Conflicting-amount resolution: choose a version ──

    /**
     * Choose one observed version of a conflicting amount, as an explicit choice by
     * the selected speaker ([ChooseAmountOutcome]); the earlier version stays in the
     * record's version history.
     */
    fun chooseAmountVersion(recordId: String, cents: Long) {
        val snap = _state.value
        when (val out = ListenSession.chooseAmountVersion(
            snap.records, snap.participants, recordId, snap.activeSpeakerId, cents,
        )) {
            is ChooseAmountOutcome.Chosen ->
                _state.update {
                    it.copy(
                        records = out.records,
                        noticeMessage =
                            "已记下：这笔金额以 ${AmountEvidence.display(cents)} 为准" +
                                "（${out.record.subjectName}本人选的）；前一版仍保留可查。",
                        errorMessage = null,
                    )
                }
            is ChooseAmountOutcome.RejectedNotSelf ->
                _state.update { it.copy(errorMessage = out.message) }
            is ChooseAmountOutcome.Invalid ->
                _state.update { it.copy(errorMessage = out.message) }
            is ChooseAmountOutcome.NotFound ->
                _state.update { it.copy(errorMessage = out.message) }
        }
    }

    // ── Speaker reassignment ──

    /** Open the speaker-correction picker for one verbatim item. */
    fun openSpeakerPicker(recordId: String) {
        _state.update { it.copy(autoSpeakerEditId = recordId) }
    }

    fun closeSpeakerPicker() {
        _state.update { it.copy(autoSpeakerEditId = null) }
    }

    /**
     * Reassign a verbatim item to [participantId] via [ListenSession.reassign] and
     * close the picker; the new subject is told to confirm it again.
     */
    fun reassignSpeaker(recordId: String, participantId: String) {
        val snap = _state.value
        when (val out = ListenSession.reassign(snap.records, snap.participants, recordId, participantId)) {
            is ReassignOutcome.Reassigned ->
                _state.update {
                    it.copy(
                        records = out.records,
                        autoSpeakerEditId = null,
                        noticeMessage = "已把这条改成「${out.record.subjectName}」的话；需要${out.record.subjectName}本人重新确认。",
                        errorMessage = null,
                    )
                }
            is ReassignOutcome.Invalid ->
                _state.update { it.copy(autoSpeakerEditId = null, errorMessage = out.message) }
            is ReassignOutcome.NotFound ->
                _state.update { it.copy(autoSpeakerEditId = null, errorMessage = out.message) }
        }
    }

    /**
     * Expand/collapse one item's version history inline.
     * One item open at a time — a second tap on a different card takes over.
     */
    fun toggleVersions(recordId: String) {
        _state.update {
            // Tapping the open card again collapses it; tapping another card replaces it, so at
            // most one id is expanded.
            val next = if (it.expandedVersionsRecordId == recordId) null else recordId
            it.copy(expandedVersionsRecordId = next)
        }
    }
}

private fun initialState(
    state: AppState,
    defaultLabel: String,
): AgreementDraftState {
    // Takes the segments whose firstAllMembersReadyAt is latest; a null time counts as 0, so any
    // timed entry beats an untimed one, ties keep the earliest draft, and no drafts yields an
    // empty list.
    val segments = state.drafts.map { it.segments }.maxByOrNull { it.firstAllMembersReadyAt ?: 0L } ?: emptyList()
    // The event falls back in a fixed order: receipt event, then a non-blank title, then a
    // non-blank fields event. The receipt event is not checked for blanks, and the result may be
    // null.
    val defaultEvent = state.drafts.firstNotNullOfOrNull { it.receipt?.event }
        ?: state.drafts.firstNotNullOfOrNull { it.eventTitle?.takeIf { title -> title.isNotBlank() } }
        ?: state.drafts.firstNotNullOfOrNull { it.fields?.event?.takeIf { e -> e.isNotBlank() } }
    val receiptFieldsDraft =
        AgreementFields(event = defaultEvent, date = defaultReceiptDate(), amount = "¥")
    return AgreementDraftState(
        participants = participantsFromRecords(segments, defaultLabel),
        records = segments,
        receiptDraft = receiptFieldsDraft,
        receiptFileToken = newReceiptFileToken(segments, participantsFromRecords(segments, defaultLabel)),
    )
}
