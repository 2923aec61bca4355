package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import com.garvolix.app.data.DraftSessionStore
import com.garvolix.app.data.ParticipantRole
import com.garvolix.app.data.SettlementKind
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AgreementDraftViewModel(
    private val sessionStore: DraftSessionStore,
    private val initialMode: String,
    private val initialSpace: String,
    private val accountKey: String,
    private val sessionPersistenceEnabled: Boolean,
) : ViewModel() {

    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<AgreementDraftState> = _state

    private fun restoreFromSession() {
        // With persistence off, the store is never read and no restore banner appears.
        if (!sessionPersistenceEnabled) return
        val snapshot = sessionStore.load(accountKey, initialMode, initialSpace) ?: return
        // A snapshot with no participants or no records is deleted rather than restored. This also
        // guarantees that the first() calls below have an element.
        if (snapshot.participants.isEmpty() || snapshot.records.isEmpty()) {
            sessionStore.clear(accountKey, initialMode, initialSpace)
            return
        }
        // Keep the saved speaker only if that id is still among the participants. Otherwise use
        // the first recorder, and failing that the first participant.
        val activeSpeakerId = snapshot.activeSpeakerId
            ?.takeIf { id -> snapshot.participants.any { it.id == id } }
            ?: snapshot.participants.firstOrNull { it.isRecorder }?.id
            ?: snapshot.participants.first().id
        // 持有人仍在参与者中则沿用，否则交给录音人，再否则交给当前说话人
        val restoredHolderId = snapshot.currentHolderId
            ?.takeIf { id -> snapshot.participants.any { it.id == id } }
            ?: snapshot.participants.firstOrNull { it.isRecorder }?.id
            ?: activeSpeakerId

        // 旧版快照一律回到「听」阶段
        val restoredStage = when {
            // Legacy is checked before the stored stage, so a legacy snapshot never reopens
            // ORGANIZE. Any stage string other than the ORGANIZE enum name, including an unknown
            // one, falls back to LISTEN.
            snapshot.isLegacy -> DraftStage.LISTEN
            snapshot.stage == DraftStage.ORGANIZE.name -> DraftStage.ORGANIZE
            else -> DraftStage.LISTEN
        }

        val notice = buildString {
            val body = when {
                snapshot.isLegacy -> "已恢复上次没完成的草稿（旧版本只保存了「听」阶段：参与者、原话、本人确认都在，仅保存在本机）。理页编辑内容不恢复，确认完请重新点「开始整理」。"
                restoredStage == DraftStage.ORGANIZE -> "已恢复上次没完成的草稿（含理页编辑与签前逐人确认状态，仅保存在本机）。可以直接继续核对；要补说/改口请回「听」。"
                else -> "已恢复上次没完成的草稿（参与者、原话、本人确认状态都在，仅保存在本机）。确认完可以继续整理。"
            }
            append(body)
        }

        // Live-capture fields are reset, so the restored draft never resumes mid-recording or
        // mid-way through adding a participant.
        val listenedBase = _state.value.copy(
            stage = restoredStage,
            participants = snapshot.participants,
            records = snapshot.records,
            activeSpeakerId = activeSpeakerId,
            isListening = false,
            partialTranscript = "",
            newParticipantAsrLabel = null,
            newParticipantContactId = null,
            currentHolderId = restoredHolderId,
            errorMessage = null,
            hadOrganized = snapshot.hadOrganized,
            resumedFromBanner = true,
            flashMessage = notice
        )

        // 旧版快照只恢复「听」阶段的内容，新版快照再带回理页字段
        _state.update {
            if (snapshot.isLegacy) {
                listenedBase
            } else {
                // Confirmations are re-keyed by participantId. If two share an id, associateBy
                // keeps the last one.
                listenedBase.copy(
                    title = snapshot.title,
                    titleInferred = snapshot.titleInferred,
                    reason = snapshot.reason,
                    reasonInferred = snapshot.reasonInferred,
                    amountYuan = snapshot.amountYuan,
                    amountChoiceId = snapshot.amountChoiceId,
                    amountManual = snapshot.amountManual,
                    occurredOn = snapshot.occurredOn,
                    method = snapshot.method,
                    methodChoiceId = snapshot.methodChoiceId,
                    methodManual = snapshot.methodManual,
                    methodInferred = snapshot.methodInferred,
                    initiatorAlias = snapshot.initiatorAlias,
                    counterparty = snapshot.counterparty,
                    counterpartyInferred = snapshot.counterpartyInferred,
                    counterpartyPhone = snapshot.counterpartyPhone,
                    signingMode = snapshot.signingMode,
                    settlementKind = SettlementKind.fromKey(snapshot.settlementKind),
                    settlementMethodConfirmed = snapshot.settlementMethodConfirmed,
                    contentChangedAfterConfirm = snapshot.contentChangedAfterConfirm,
                    clauses = snapshot.clauses,
                    questions = snapshot.questions,
                    amountCandidates = snapshot.amountCandidates,
                    methodCandidates = snapshot.methodCandidates,
                    deadlineEvidences = snapshot.deadlineEvidences,
                    documentConfirmations = snapshot.documentConfirmations.associateBy { it.participantId },
                    aiUsed = snapshot.aiUsed
                )
            }
        }
    }

    // 重新开始：清掉持久化草稿 + 重置 state
    fun restartFromScratch() {
        // Only the stored draft for this account, mode and space is cleared. The state is then
        // rebuilt from initialState(), not from the current values.
        sessionStore.clear(accountKey, initialMode, initialSpace)
        _state.value = initialState().copy(flashMessage = "已清空上次草稿，可以重新开始。")
        persistSession()
    }

    // 清空各方确认；原本已有确认时记下确认后内容有改动
    private fun clearDocumentConfirmations(s: AgreementDraftState): AgreementDraftState =
        if (s.documentConfirmations.isEmpty()) s.copy(
            documentConfirmations = emptyMap()
        )
        else s.copy(
            documentConfirmations = emptyMap(),
            contentChangedAfterConfirm = true
        )

    fun updateNewParticipantName(name: String) {
        _state.update { it.copy(newParticipantName = name) }
    }

    fun setNewParticipantRole(role: ParticipantRole) {
        _state.update { it.copy(newParticipantRole = role) }
    }

    // ============= 参与者 =============

    fun startAddParticipant() {
        // Name, ASR label and contact id are cleared so a previous add attempt does not carry into
        // the new one.
        _state.update {
            it.copy(
                isEditingNewParticipant = true,
                newParticipantName = "",
                newParticipantAsrLabel = null,
                newParticipantContactId = null
            )
        }
    }

    fun cancelAddParticipant() {
        _state.update {
            it.copy(
                isEditingNewParticipant = false,
                newParticipantName = ""
            )
        }
    }

}
