package com.garvolix.app.ui.screens

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AppException
import com.garvolix.app.data.DocumentConfirmation
import com.garvolix.app.data.DraftBlocker
import com.garvolix.app.data.DraftSources
import com.garvolix.app.data.ListenSession
import com.garvolix.app.data.ListeningSaveRequest
import com.garvolix.app.data.ListeningSync
import com.garvolix.app.data.ReceiptEvidence
import com.garvolix.app.data.RecordInputMode
import com.garvolix.app.data.SettlementEvidence
import com.garvolix.app.data.SettlementFacts
import com.garvolix.app.data.SettlementKind
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AgreementDraftViewModel : ViewModel() {
    private val repo = AgreementRepository()
    private val _state = MutableStateFlow(AgreementDraftState())

    fun confirmDocumentAsHolder() {
        val s = _state.value
        // The holder must be one of the current participants. If no holder is selected, the user
        // is asked to pick one.
        val holder = ListenSession.participant(s.participants, s.currentHolderId)
        if (holder == null) {
            _state.update { it.copy(error = "请先选现在手机在谁手里。") }
            return
        }
        if (s.documentConfirmations.containsKey(holder.id)) {
            _state.update { it.copy(error = "${holder.name}已经确认过这份内容了。") }
            return
        }
        val confirmation = DocumentConfirmation(
            personId = holder.id,
            displayName = holder.name,
            confirmedAtMs = System.currentTimeMillis(),
        )
        // The duplicate check above reads a snapshot, but the "everyone confirmed" test reads the
        // state inside update(). The last participant's confirmation therefore ends confirming
        // mode in the same emission that records it.
        _state.update { current ->
            val next = current.copy(
                error = null,
                documentConfirmations = current.documentConfirmations + (holder.id to confirmation),
            )
            // This compares the current participant list against the map that already includes
            // this holder. For example, with 3 participants and 2 earlier confirmations, this
            // confirmation makes 3 of 3 and closes confirming mode.
            val allConfirmed = current.participants.all { it.id in next.documentConfirmations }
            if (allConfirmed) {
                next.copy(
                    confirmingDocument = false,
                )
            } else {
                next
            }
        }
    }

    fun signBlockers(): List<DraftBlocker> {
        val s = _state.value
        // Until the listening stage has been used, signing blockers never report anything.
        if (!s.listenStageUsed) return emptyList()
        return DraftSources.signBlockers(
            records = s.records,
            participants = s.participants,
            amountCandidates = s.amountCandidates,
            amountChoiceId = s.amountChoiceId,
            amountManual = s.amountManual,
            amountYuan = s.amountYuan,
            questions = s.questions,
            counterparty = s.counterparty,
            title = s.title,
            reason = s.reason,
            methodCandidates = s.methodCandidates,
            methodChoiceId = s.methodChoiceId,
            methodManual = s.methodManual,
            method = s.method,
            docKind = s.docKind,
        )
    }

    fun receiptBlockers(): List<DraftBlocker> {
        val s = _state.value
        return ReceiptEvidence.coreBlockers(
            records = s.records,
            participants = s.participants,
            counterparty = s.counterparty,
            amountCandidates = s.amountCandidates,
            amountChoiceId = s.amountChoiceId,
            amountManual = s.amountManual,
            amountYuan = s.amountYuan,
            methodCandidates = s.methodCandidates,
            methodChoiceId = s.methodChoiceId,
            methodManual = s.methodManual,
            method = s.method,
            title = s.title,
            reason = s.reason,
        )
    }

    fun setSettlementKind(kind: SettlementKind) {
        _state.update {
            // Re-selecting the current kind returns the same state, which keeps the chosen method.
            // A real change clears the method, its choice flags and its confirmation, so a method
            // picked for one kind is never carried into another.
            if (it.settlementKind == kind) it
            else it.copy(
                method = "",
                methodManual = false,
                settlementMethodChoiceId = null,
                settlementMethodManual = false,
                settlementKind = kind,
                settlementMethodConfirmed = false,
                error = null,
            )
        }
    }

    /**
     * Picking a listed option counts as confirming the settlement method and clears both manual
     * flags.
     */
    fun chooseSettlementRefundMethod(optionId: String, label: String) {
        _state.update {
            it.copy(
                method = label,
                methodManual = false,
                settlementMethodChoiceId = optionId,
                settlementMethodManual = false,
                settlementMethodConfirmed = true,
                error = null,
            )
        }
    }

    fun settlementBlockers(): List<DraftBlocker> {
        val s = _state.value
        return SettlementEvidence.coreBlockers(
            kind = s.settlementKind,
            records = s.records,
            participants = s.participants,
            counterparty = s.counterparty,
            amountCandidates = s.amountCandidates,
            amountChoiceId = s.amountChoiceId,
            amountManual = s.amountManual,
            amountYuan = s.amountYuan,
            methodCandidates = s.methodCandidates,
            methodChoiceId = s.methodChoiceId,
            methodManual = s.methodManual,
            method = s.method,
            title = s.title,
            reason = s.reason,
            settlementMethodConfirmed = s.settlementMethodConfirmed,
        )
    }

    fun settlementFacts(): SettlementFacts = SettlementEvidence.extract(_state.value.records)

    fun canSignAfterDocumentConfirmations(): Boolean = run {
        val s = _state.value
        val users = s.participants
        // isNotEmpty() is required because all() is true on an empty list. Without it, a draft
        // with no participants would count as fully confirmed.
        users.isNotEmpty() && users.all { it.id in s.documentConfirmations }
    }

    /** 按文书类型取对应的阻断项，再判断是否可以签字。 */
    fun canGenerateDocument(): Boolean = run {
        val s = _state.value
        // Any docKind other than the two named kinds uses the general signing blockers.
        val blockers = when (s.docKind) {
            "settlement_confirm" -> settlementBlockers()
            "receipt" -> receiptBlockers()
            else -> signBlockers()
        }
        isDocumentReadyForSigning(
            s.signingMode,
            s.participants,
            s.documentConfirmations,
            blockers,
        )
    }

    fun transcribeLocalFile(file: File) {
        viewModelScope.launch {
            _state.update { it.copy(voiceTranscribing = true, error = null) }
            try {
                val bytes = withContext(Dispatchers.IO) { file.readBytes() }
                // Recordings under 1500 bytes are rejected before any upload. The finally block
                // still deletes the file.
                if (bytes.size < 1500) {
                    _state.update {
                        it.copy(voiceTranscribing = false, voiceError = "录音太短，请按住多说一会儿。")
                    }
                    return@launch
                }
                // NO_WRAP keeps the encoded audio on one line with no line breaks.
                val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                val result = repo.transcribeAudio(b64, "m4a")
                // A successful result can still carry blank text. That case gets its own hint and
                // adds no card.
                if (result.isSuccess) {
                    val text = result.getOrThrow().text.trim()
                    if (text.isBlank()) {
                        _state.update {
                            it.copy(voiceTranscribing = false, voiceError = "没有识别到说话内容，请再说一次或直接打字。")
                        }
                    } else {
                        _state.update { it.copy(voiceTranscribing = false) }
                        addTranscriptCard(text, RecordInputMode.LOCAL_ASR)
                    }
                }
                // Only an AppException contributes its message, shown in brackets after the fixed
                // text. Any other failure shows the fixed text alone.
                result.exceptionOrNull()?.let { e ->
                    _state.update {
                        it.copy(
                            voiceTranscribing = false,
                            voiceError = "语音识别失败，请直接打字或重试。" + ((e as? AppException)?.message?.let { m -> "（$m）" } ?: ""),
                        )
                    }
                }
            } finally {
                // The local file is removed on every path, including short or failed recordings. A
                // failure to delete is swallowed, so it never replaces the result already set.
                withContext(Dispatchers.IO) { runCatching { file.delete() } }
            }
        }
    }

    private fun buildListeningRequest(s: AgreementDraftState, myPhone: String): ListeningSaveRequest =
        ListeningSync.build(s.participants, s.records, s.clauses, myPhone)
}
