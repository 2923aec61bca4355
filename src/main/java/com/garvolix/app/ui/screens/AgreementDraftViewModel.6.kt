package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AiDraftResult
import com.garvolix.app.data.AmountEvidence
import com.garvolix.app.data.AppException
import com.garvolix.app.data.DraftSources
import com.garvolix.app.data.FieldEvidence
import com.garvolix.app.data.ListenGate
import com.garvolix.app.data.ListenSession
import com.garvolix.app.data.ReceiptRepository
import com.garvolix.app.data.SettlementKind
import com.garvolix.app.data.UtteranceRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AgreementDraftViewModel(
    private val receiptRepo: ReceiptRepository,
    private val initialMode: String,
    private val initialSpace: String,
) : ViewModel() {

    private val _state = MutableStateFlow(AgreementDraftState())
    val state: StateFlow<AgreementDraftState> = _state.asStateFlow()

    /** 当前 listening pending gate（UI 可读）。 */
    fun currentGate(): ListenGate = ListenSession.gate(_state.value.records, _state.value.participants)

    /**
     * 「听」结束，进入「整理」。
     *
     * gate 未通过时：没有原话或参与者不足两人，或 DEP-01 未开启，则停在原地并给出原因；
     * 否则按 DEP-01 草稿模式继续整理。
     */
    fun finishListeningAndOrganize() {
        // This snapshot feeds the organize step. The deposit check at 81 reads the live state
        // instead.
        val s = _state.value
        val gate = ListenSession.gate(s.records, s.participants)
        if (gate.blocked) {
            // Missing records or fewer than two participants always stops here. Only pending
            // confirmations can pass, and only through the draft-mode branch below.
            val hardBlock = s.records.isEmpty() || s.participants.size < 2
            if (hardBlock || !dep01Enabled()) {
                _state.update {
                    it.copy(
                        draftGateError = gate.reasons.firstOrNull(),
                        error = gate.reasons.joinToString("；"),
                    )
                }
                // Returning here leaves the stage and listenFinished unchanged, so the user stays
                // in listening.
                return
            }
            // 草稿模式：仍有待参与者本人确认的原话，先生成草稿。
            _state.update {
                it.copy(
                    organizeSuggestion = "DEP-01 草稿模式：还有 ${gate.pendingRecordIds.size} 条待参与者本人 OTP 确认。" +
                        "将先生成草稿（draft + listening pending），生成后由本人确认；草稿不是完成、不生成证明。",
                    draftGateError = null,
                    error = null,
                )
            }
        }
        // buildOrganizeFromRecords clears error again but keeps the draft-mode suggestion set just
        // above.
        buildOrganizeFromRecords(s)
        // In "ai" mode this is set while the AI request may still be running.
        _state.update { it.copy(listenFinished = true) }
    }

    private fun buildOrganizeFromRecords(s: AgreementDraftState) {
        val confirmedRecords = s.records.filter { it.confirmed }
        val questions = DraftSources.questionsFromRecords(s.records)
        val clauses = DraftSources.clausesFromRecords(s.records)

        val counterparty = ListenSession.counterparty(s.participants)?.name.orEmpty()

        // 原话上已选定的金额优先；否则只有一个不同金额候选时才预填。
        val picked = s.records.firstNotNullOfOrNull { it.chosenAmountCents }
        // Only confirmed records give candidates; null means there is no AI amount.
        val amountCandidates = AmountEvidence.candidates(confirmedRecords, null)
        val methodCandidates = FieldEvidence.methodCandidates(confirmedRecords)
        val methodDistinct = methodCandidates.map { it.method }.distinct()
        val isDepositSettlement =
            initialMode == "settlement" && _state.value.settlementKind == SettlementKind.DEPOSIT
        // 付款保证金：付款方式由用户自己选，不预填
        val prefillMethod =
            if (!isDepositSettlement && methodDistinct.size == 1) methodDistinct.first() else ""
        // When exactly one distinct method exists, every candidate shares it, so the first
        // candidate's id matches the prefilled method.
        val prefillMethodChoice =
            if (!isDepositSettlement && methodDistinct.size == 1) methodCandidates.first().id else null
        val deadlineCandidates = FieldEvidence.deadlineEvidences(confirmedRecords)

        _state.update {
            it.copy(
                stage = DraftStage.ORGANIZE,
                draftGateError = null,
                title = "",
                titleAiPrefilled = false,
                reason = "",
                reasonAiPrefilled = false,
                amountInput = picked?.let { AmountEvidence.yuanInput(it) }
                    ?: if (AmountEvidence.distinctCount(amountCandidates) == 1) {
                        AmountEvidence.yuanInput(amountCandidates.first().cents)
                    } else {
                        ""
                    },
                chosenAmountId = picked?.let { "amt-$it" }
                    ?: if (AmountEvidence.distinctCount(amountCandidates) == 1) {
                        amountCandidates.first().id
                    } else {
                        null
                    },
                amountPending = false,
                paymentMethod = prefillMethod,
                counterparty = counterparty,
                counterpartyConfirmed = false,
                // 个人空间：收款凭据默认当面，付款保证金默认远程
                source = when {
                    initialMode == "receipt" && initialSpace == "personal" -> "in_person"
                    initialMode == "settlement" && initialSpace == "personal" -> "remote"
                    else -> ""
                },
                clauses = clauses,
                questions = questions,
                amountCandidates = amountCandidates,
                methodCandidates = methodCandidates,
                chosenMethodId = prefillMethodChoice,
                methodPending = false,
                deadlineEvidences = deadlineCandidates,
                deadlineChoices = emptyMap(),
                deadlineDefaultShown = false,
                currentHolderId = ListenSession.recorder(it.participants)?.id ?: it.currentHolderId,
                aiDraftPending = initialMode == "ai",
                error = null,
            )
        }
        if (initialMode == "ai") runAiDraft(s.records)
    }

    private fun runAiDraft(records: List<UtteranceRecord>) {
        val confirmedUtterances = records.filter { it.confirmed }
        // The text is blank when nothing is confirmed or every confirmed text is empty; then no
        // request is sent.
        val original = confirmedUtterances.joinToString("。") { it.current.text }
        if (original.isBlank()) {
            _state.update {
                it.copy(
                    aiDraftPending = false,
                    error = "没有已确认的原话，暂时不能整理。",
                )
            }
            return
        }
        viewModelScope.launch {
            receiptRepo.aiDraft(original)
                .onSuccess { draft -> applyAiDraft(draft, confirmedUtterances) }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            aiDraftPending = false,
                            error = "还没整理完，你说过的原话都在；可以重试，也可以稍后再整理。" +
                                (e as? AppException)?.message?.let { m -> "（$m）" }.orEmpty(),
                        )
                    }
                }
        }
    }

    private fun applyAiDraft(draft: AiDraftResult, confirmedUtterances: List<UtteranceRecord>) {
        // This is the state when the result arrives, so clauses and questions edited since the
        // request are merged, not replaced.
        val s = _state.value
        // AI 给出的金额只作为候选，非正数忽略。
        val c = draft.amountCents?.takeIf { it > 0 }
        val aiAmountCandidates = AmountEvidence.candidates(confirmedUtterances, c)
        // AI 条款在前，与已有条款按规范化内容去重，最多 12 条。
        val clauseDrafts = draft.clauses
            .map { DraftSources.clauseFromAi(it.title, it.content, confirmedUtterances) }
            .let { fromAi -> (fromAi + s.clauses).distinctBy { DraftSources.normalize(it.content) } }
            .take(12)
        val mergedQuestions = DraftSources.mergeAiQuestions(s.questions, draft.questions)

        val picked = s.records.firstNotNullOfOrNull { it.chosenAmountCents }
        val aiTitle = draft.title.trim()
        val aiReason = draft.reason.trim()
        _state.update {
            it.copy(
                amountCandidates = aiAmountCandidates,
                amountInput = picked?.let { cents -> AmountEvidence.yuanInput(cents) }
                    ?: if (AmountEvidence.distinctCount(aiAmountCandidates) == 1) {
                        AmountEvidence.yuanInput(aiAmountCandidates.first().cents)
                    } else {
                        ""
                    },
                chosenAmountId = picked?.let { cents -> "amt-$cents" }
                    ?: if (AmountEvidence.distinctCount(aiAmountCandidates) == 1) {
                        aiAmountCandidates.first().id
                    } else {
                        null
                    },
                amountPending = false,
                clauses = clauseDrafts,
                questions = mergedQuestions,
                title = aiTitle.ifEmpty { it.title },
                titleAiPrefilled = aiTitle.isNotEmpty(),
                reason = aiReason.ifEmpty { it.reason },
                reasonAiPrefilled = aiReason.isNotEmpty(),
                aiDraftPending = false,
                error = null,
                aiDraftApplied = true,
            )
        }
    }

    fun backToListen() {
        // listenFinished and the organize fields are kept, so returning to organize rebuilds them
        // from the records.
        _state.update {
            it.copy(
                stage = DraftStage.LISTEN,
                organizeSuggestion = "回到「听」：补说的内容同样要绑定说话人并经本人确认，再开始整理。",
                error = null,
            )
        }
    }

}
