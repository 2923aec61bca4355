package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.Graph
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.DraftGateStore
import com.garvolix.app.data.DraftParticipant
import com.garvolix.app.data.DraftSessionSnapshot
import com.garvolix.app.data.DraftSessionStore
import com.garvolix.app.data.ListeningSync
import com.garvolix.app.data.ParticipantRole
import com.garvolix.app.data.ReceiptRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 协议草稿的会话状态：语音记录、整理，以及本地会话快照的读写。
 */
class AgreementDraftViewModel(
    private val repo: AgreementRepository,
    private val receiptRepo: ReceiptRepository,
    private val gateStore: DraftGateStore,
    private val sessionStore: DraftSessionStore,
    private val initialMode: String,
    private val initialSpace: String,
    private val defaultAlias: String,
    private val accountKey: String = "",
) : ViewModel() {

    /**
     * This fixed id marks the initial participant, the active speaker and the current holder
     * alike.
     */
    private val recorderId = "p-recorder"

    /**
     * Every "ai" session listens. The c2c, receipt and settlement modes listen only in the
     * "personal" space.
     */
    private val needsListen: Boolean =
        initialMode == "ai" ||
            (initialMode in listOf("c2c", "c2c_service", "c2c_lease", "c2c_sale") && initialSpace == "personal") ||
            (initialMode == "receipt" && initialSpace == "personal") ||
            (initialMode == "settlement" && initialSpace == "personal")
    // 仅需要语音阶段且有账号键的会话才读写持久快照。
    private val sessionPersistenceEnabled: Boolean = needsListen && accountKey.isNotBlank()

    // 为 true 时，清理阶段与落盘都跳过会话快照。
    var sessionSuppressed = false

    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<AgreementDraftState> = _state.asStateFlow()

    init {
        // This must run before the collector below starts. The collector's first emission saves or
        // clears the snapshot from the current state, so an unrestored empty state would clear the
        // stored snapshot.
        restoreFromSession()
        // 按持久视图去重：只有持久字段变化时才落盘会话快照。
        viewModelScope.launch {
            // StateFlow replays its current value, so this runs once at startup. After that it
            // runs only when a persistent field changes. persistSession reads _state.value rather
            // than the emitted view.
            state.map { it.persistentView() }.distinctUntilChanged().collectLatest {
                persistSession()
            }
        }
    }

    // 当前手机号：accountKey 优先，否则回落登录会话缓存的号码。
    private fun currentPhone(): String =
        accountKey.ifBlank { Graph.sessionStore.getCachedPhone().orEmpty() }

    // 回执与结算模式下不开放；其余由 ListeningSync 按参与人与手机号判断。
    fun dep01Enabled(): Boolean =
        initialMode != "receipt" && initialMode != "settlement" &&
            ListeningSync.canEnable(_state.value.participants, currentPhone())

    override fun onCleared() {
        // This is a final write on teardown, since the collector is cancelled with viewModelScope.
        if (!sessionSuppressed) persistSession()
        super.onCleared()
    }

    private fun initialState(): AgreementDraftState {
        val initialStage = if (needsListen) DraftStage.LISTEN else DraftStage.ORGANIZE
        return AgreementDraftState(
            stage = initialStage,
            participants = listOf(
                DraftParticipant(recorderId, defaultAlias.trim().ifBlank { "记录人" }, ParticipantRole.INITIATOR_RECORDER),
            ),
            activeSpeakerId = recorderId,
            occurredOn = if (needsListen) "" else ReceiptRepository.today(),
            method = if (needsListen) "" else "微信转账",
            aiUsed = needsListen,
            flow = initialSpace,
            mode = when {
                // Enterprise space wins over every mode. For example, initialMode "receipt" in
                // "enterprise" still yields "enterprise_contract".
                initialSpace == "enterprise" -> "enterprise_contract"
                initialMode == "receipt" -> "receipt"
                initialMode == "settlement" -> "settlement_confirm"
                initialMode == "c2c_lease" -> "c2c_lease"
                initialMode == "c2c_service" -> "c2c_service"
                initialMode == "c2c_sale" -> "c2c_sale"
                else -> "c2c_service"
            },
            initiatorAlias = defaultAlias.trim().ifBlank { "随身签用户" },
            signingMode = when {
                // Personal receipts sign in person and personal settlements sign remotely. Other
                // listening sessions start blank, and non-listening ones default to "remote".
                initialMode == "receipt" && initialSpace == "personal" -> "in_person"
                initialMode == "settlement" && initialSpace == "personal" -> "remote"
                needsListen -> ""
                else -> "remote"
            },
            currentHolderId = recorderId,
        )
    }

    /**
     * MutableStateFlow.update may call block more than once under contention, so block should be a
     * pure function of its input.
     */
    fun update(block: (AgreementDraftState) -> AgreementDraftState) {
        _state.update(block)
    }

    // 界面瞬态字段回到初值后再参与比较，其余字段照抄，因此只有持久内容的变化会被视为不同。
    private fun AgreementDraftState.persistentView(): AgreementDraftState =
        copy(
            pendingInput = "",
            confirmOn = false,
            newParticipantAlias = "",
            newParticipantRole = ParticipantRole.COUNTERPARTY,
            editingParticipantId = null,
            editingParticipantAlias = "",
            editingRecordId = null,
            editingRecordText = "",
            errorMessage = null,
            noticeMessage = null,
            pendingQuestionId = null,
            pendingDocumentId = null,
            draftChoice = null,
            draftChoiceOpen = false,
            draftReady = false,
            draftSheetOpen = false,
            draftError = null,
        )

    private fun persistSession() {
        if (!sessionPersistenceEnabled || sessionSuppressed) return
        val s = _state.value
        // 只有默认记录人、尚无任何内容且未进入整理阶段时，清除该通道的快照，避免保存空骨架。
        val meaningful = s.participants.size > 1 ||
            s.records.isNotEmpty() ||
            s.hadOrganized ||
            s.stage == DraftStage.ORGANIZE ||
            s.title.isNotBlank() ||
            s.reason.isNotBlank() ||
            s.amountYuan.isNotBlank() ||
            s.method.isNotBlank() ||
            s.counterparty.isNotBlank() ||
            s.clauses.isNotEmpty() ||
            s.questions.isNotEmpty() ||
            s.amountCandidates.isNotEmpty() ||
            s.documentConfirmations.isNotEmpty()
        // Persistence is only enabled when needsListen is true, and then method and occurredOn
        // start blank. So the default state counts as empty and clears the slot instead of saving.
        if (!meaningful) {
            // The slot is keyed by accountKey, initialMode and initialSpace, not by the derived
            // state.mode.
            sessionStore.clear(accountKey, initialMode, initialSpace)
            return
        }
        // Stage is stored by enum name and settlement kind by key. Document confirmations keep
        // only the map values.
        sessionStore.save(
            accountKey = accountKey,
            mode = initialMode,
            flow = initialSpace,
            value = DraftSessionSnapshot(
                savedAt = System.currentTimeMillis(),
                participants = s.participants,
                records = s.records,
                activeSpeakerId = s.activeSpeakerId,
                stage = s.stage.name,
                hadOrganized = s.hadOrganized,
                title = s.title,
                titleInferred = s.titleInferred,
                reason = s.reason,
                reasonInferred = s.reasonInferred,
                amountYuan = s.amountYuan,
                amountChoiceId = s.amountChoiceId,
                amountManual = s.amountManual,
                occurredOn = s.occurredOn,
                method = s.method,
                methodChoiceId = s.methodChoiceId,
                methodManual = s.methodManual,
                methodInferred = s.methodInferred,
                initiatorAlias = s.initiatorAlias,
                counterparty = s.counterparty,
                counterpartyInferred = s.counterpartyInferred,
                counterpartyPhone = s.counterpartyPhone,
                signingMode = s.signingMode,
                settlementKind = s.settlementKind.key,
                settlementMethodConfirmed = s.settlementMethodConfirmed,
                clauses = s.clauses,
                questions = s.questions,
                amountCandidates = s.amountCandidates,
                methodCandidates = s.methodCandidates,
                deadlineEvidences = s.deadlineEvidences,
                documentConfirmations = s.documentConfirmations.values.toList(),
                currentHolderId = s.currentHolderId,
                contentChangedAfterConfirm = s.contentChangedAfterConfirm,
                aiUsed = s.aiUsed,
            ),
        )
    }

}
