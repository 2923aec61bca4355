/*
 * Holds one agreement draft session as a single StateFlow of AgreementDraftState and changes it
 * through methods the screen calls. In the listen stage, participants are added and each utterance
 * is recorded and confirmed by the person it belongs to. finishListeningAndOrganize then builds
 * the organize fields from the records, adding an asynchronous AI draft in "ai" mode. submit
 * checks the draft and creates the agreement through AgreementRepository. Handlers read
 * _state.value and write through _state.update; most content edits wipe the per-person document
 * confirmations, so the order is edit, then each holder confirms, then submit. A snapshot keyed by
 * account, mode and space is restored in init, saved as persistent fields change and on onCleared,
 * and cleared after a successful submit.
 */
package com.garvolix.app.ui.screens

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.Graph
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AiDraftResult
import com.garvolix.app.data.AmountCandidate
import com.garvolix.app.data.AmountEvidence
import com.garvolix.app.data.AppException
import com.garvolix.app.data.ChooseAmountOutcome
import com.garvolix.app.data.ConfirmOutcome
import com.garvolix.app.data.CreateAgreementRequest
import com.garvolix.app.data.DocumentConfirmation
import com.garvolix.app.data.DraftBlocker
import com.garvolix.app.data.DraftClause
import com.garvolix.app.data.DraftGateStore
import com.garvolix.app.data.DraftParticipant
import com.garvolix.app.data.DraftSessionSnapshot
import com.garvolix.app.data.DraftSessionStore
import com.garvolix.app.data.DraftSources
import com.garvolix.app.data.FieldEvidence
import com.garvolix.app.data.ListenGate
import com.garvolix.app.data.ListenSession
import com.garvolix.app.data.ListeningSaveRequest
import com.garvolix.app.data.ListeningSync
import com.garvolix.app.data.MethodCandidate
import com.garvolix.app.data.ParticipantRole
import com.garvolix.app.data.ReassignOutcome
import com.garvolix.app.data.ReceiptEvidence
import com.garvolix.app.data.ReceiptRepository
import com.garvolix.app.data.RecordInputMode
import com.garvolix.app.data.ReviseOutcome
import com.garvolix.app.data.SettlementEvidence
import com.garvolix.app.data.SettlementFacts
import com.garvolix.app.data.SettlementKind
import com.garvolix.app.data.SourceKind
import com.garvolix.app.data.UtteranceRecord
import com.garvolix.app.data.UtteranceSource
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
     * Fixed id given to the first participant, the recorder, by initialState; it also seeds
     * activeSpeakerId and currentHolderId. Restored participants keep their saved ids, so later
     * code finds the recorder through isRecorder rather than by this id.
     */
    private val recorderId = "p-recorder"

    /**
     * True for "ai" in any space, and for the c2c modes, "receipt" and "settlement" only in the
     * personal space. Example: mode "c2c_loan" in space "enterprise" gives false, so the session
     * starts in ORGANIZE with today's date and a preset method instead of empty fields filled from
     * records.
     */
    private val needsListen: Boolean =
        initialMode == "ai" ||
            (initialMode in listOf("c2c", "c2c_service", "c2c_lease", "c2c_loan", "c2c_sale") && initialSpace == "personal") ||
            (initialMode == "receipt" && initialSpace == "personal") ||
            (initialMode == "settlement" && initialSpace == "personal")
    // 仅需要语音阶段且有账号键的会话才读写持久快照。
    private val sessionPersistenceEnabled: Boolean = needsListen && accountKey.isNotBlank()

    // 为 true 时，清理阶段与落盘都跳过会话快照。
    var sessionSuppressed = false

    /**
     * Starts from the constructor-derived blank state; restoreFromSession in init may replace most
     * of it straight away.
     */
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<AgreementDraftState> = _state.asStateFlow()

    /**
     * Restore runs before the persist collector is launched, so the collector's first value is
     * already the restored state and not the blank skeleton.
     */
    init {
        restoreFromSession()
        // 按持久视图去重：只有持久字段变化时才落盘会话快照。
        viewModelScope.launch {
            // StateFlow replays its current value, so this runs once at startup. After that it
            // runs only when a persistent field changes, 350 ms after the last change.
            // persistSession reads _state.value rather than the emitted view.
            AgreementDraftPersistFlow(state, this@AgreementDraftViewModel).distinctUntilChanged()
                .collectLatest(AgreementDraftPersistDelay(this@AgreementDraftViewModel))
        }
    }

    // 当前手机号：accountKey 优先，否则回落登录会话缓存的号码。
    private fun currentPhone(): String =
        accountKey.ifBlank { Graph.sessionStore.cachedPhone.orEmpty() }

    // 回执与结算模式下不开放；其余由 ListeningSync 按参与人与手机号判断。
    fun listeningChainEnabled(): Boolean =
        initialMode != "receipt" && initialMode != "settlement" &&
            ListeningSync.canEnable(_state.value.participants, currentPhone())

    /**
     * A final save on teardown covers edits made inside the debounce window, because the collector
     * in viewModelScope is cancelled with the ViewModel; persistSession repeats the suppression
     * check itself.
     */
    override fun onCleared() {
        if (!sessionSuppressed) persistSession()
        super.onCleared()
    }

    /**
     * Builds a fresh state. A listen session leaves the date and method empty so they can come
     * from confirmed records later; other sessions start in ORGANIZE with those fields preset. A
     * blank or whitespace alias falls back to a fixed default name for both the recorder
     * participant and initiatorAlias.
     */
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
            listenStageUsed = needsListen,
            space = initialSpace,
            docKind = when {
                // Space is tested before mode, so an enterprise "receipt" or "settlement" still
                // gets "enterprise_contract"; "ai" and any mode not listed fall through to
                // "c2c_service".
                initialSpace == "enterprise" -> "enterprise_contract"
                initialMode == "receipt" -> "receipt"
                initialMode == "settlement" -> "settlement_confirm"
                initialMode == "c2c_lease" -> "c2c_lease"
                initialMode == "c2c_service" -> "c2c_service"
                initialMode == "c2c_loan" -> "c2c_loan"
                initialMode == "c2c_sale" -> "c2c_sale"
                else -> "c2c_service"
            },
            initiatorAlias = defaultAlias.trim().ifBlank { "随身签用户" },
            signingMode = when {
                // Personal receipt and settlement fix the signing mode, other listen sessions
                // leave it blank for the user to choose, and everything else defaults to "remote".
                // Example: mode "ai" in space "personal" reaches the needsListen branch and gets
                // "".
                initialMode == "receipt" && initialSpace == "personal" -> "in_person"
                initialMode == "settlement" && initialSpace == "personal" -> "remote"
                needsListen -> ""
                else -> "remote"
            },
            currentHolderId = recorderId,
        )
    }

    /**
     * Lets callers apply any transform directly, skipping every check in this class, including the
     * confirmation reset that the other edit methods perform.
     */
    fun update(block: (AgreementDraftState) -> AgreementDraftState) {
        _state.update(block)
    }

    // 界面瞬态字段回到初值后再参与比较，其余字段照抄，因此只有持久内容的变化会被视为不同。
    internal fun AgreementDraftState.persistentView(): AgreementDraftState =
        copy(
            draftInput = "",
            newParticipantName = "",
            newParticipantRole = ParticipantRole.COUNTERPARTY,
            renamingParticipantId = null,
            renamingText = "",
            editingRecordId = null,
            editingRestatement = "",
            error = null,
            listenHint = null,
        )

    /**
     * Writes or clears the snapshot for the constructor's account, mode and space. It does nothing
     * when persistence is off or suppressed, and reads the live state rather than any value passed
     * by the collector.
     */
    internal fun persistSession() {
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
        // Clearing here, rather than just skipping, removes a snapshot left from earlier content
        // once the draft is back to an empty skeleton, for example after restartFromScratch.
        if (!meaningful) {
            sessionStore.clear(accountKey, initialMode, initialSpace)
            return
        }
        // Only durable fields are stored. Editors, hints, errors, busy flags and relay state are
        // left out, and docKind, space and listenStageUsed are rebuilt from the constructor
        // arguments on restore. The confirmation map is flattened to its values, the stage is
        // stored by enum name and the settlement kind by its key.
        sessionStore.save(
            accountKey = accountKey,
            mode = initialMode,
            space = initialSpace,
            snapshot = DraftSessionSnapshot(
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

    /**
     * Rebuilds state from a stored snapshot, repairing ids that no longer point at a participant.
     * It is called only from init, before the persist collector starts.
     */
    private fun restoreFromSession() {
        if (!sessionPersistenceEnabled) return
        // No stored snapshot leaves the blank initial state untouched.
        val snapshot = sessionStore.load(accountKey, initialMode, initialSpace) ?: return
        // A snapshot with no participants is deleted rather than restored. This also
        // guarantees that the first() calls below have an element.
        if (snapshot.participants.isEmpty()) {
            sessionStore.clear(accountKey, initialMode, initialSpace)
            return
        }
        // Falls back in order: the saved speaker if that id is still in the roster, then the
        // recorder, then the first participant. Example: saved "p-ab12cd34" is gone and a recorder
        // exists, so the recorder's id is used.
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
            // Legacy snapshots always return to LISTEN. A newer snapshot resumes ORGANIZE only
            // when the stored name matches exactly, so any other or unknown stage string also maps
            // to LISTEN.
            snapshot.isLegacy -> DraftStage.LISTEN
            snapshot.stage == DraftStage.ORGANIZE.name -> DraftStage.ORGANIZE
            else -> DraftStage.LISTEN
        }

        // The restore notice is chosen to match the stage being restored: legacy, organize with
        // editing and confirmation state, or listen only.
        val notice = buildString {
            val body = when {
                snapshot.isLegacy -> "已恢复上次没完成的草稿（旧版本只保存了「听」阶段：参与者、原话、本人确认都在，仅保存在本机）。理页编辑内容不恢复，确认完请重新点「开始整理」。"
                restoredStage == DraftStage.ORGANIZE -> "已恢复上次没完成的草稿（含理页编辑与签前逐人确认状态，仅保存在本机）。可以直接继续核对；要补说/改口请回「听」。"
                else -> "已恢复上次没完成的草稿（参与者、原话、本人确认状态都在，仅保存在本机）。确认完可以继续整理。"
            }
            append(body)
        }

        // Copies from _state.value, which is still the initial state here, so docKind, space,
        // signing defaults and listenStageUsed keep their constructor-derived values.
        val listenedBase = _state.value.copy(
            stage = restoredStage,
            participants = snapshot.participants,
            records = snapshot.records,
            activeSpeakerId = activeSpeakerId,
            currentHolderId = restoredHolderId,
            error = null,
            hadOrganized = snapshot.hadOrganized,
            restoredFromLocal = true,
            restoreNotice = notice
        )

        // 旧版快照只恢复「听」阶段的内容，新版快照再带回理页字段
        _state.update {
            // Legacy snapshots carry only listen-stage data, so organize fields keep their initial
            // values and the user must start organizing again.
            if (snapshot.isLegacy) {
                listenedBase
            } else {
                // Confirmations are re-keyed by participantId; if two stored entries share an id,
                // the later one wins.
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
        // The store is cleared first so no stored copy survives even when persistence is disabled.
        sessionStore.clear(accountKey, initialMode, initialSpace)
        // Replaces the whole state, including the restore notice and any organize fields, with a
        // fresh initial state carrying only a hint.
        _state.value = initialState().copy(listenHint = "已清空上次草稿，可以重新开始。")
        // With a fresh listen state this is not meaningful, so persistSession takes the clear
        // branch again; when suppressed or disabled it does nothing.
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

    /**
     * The role is only checked later, in confirmAddParticipant, where a second counterparty is
     * refused.
     */
    fun setNewParticipantRole(role: ParticipantRole) {
        _state.update { it.copy(newParticipantRole = role) }
    }

    // ============= 参与者 =============

    fun startAddParticipant() {
        // The name is cleared so a previous add attempt does not carry into the new one.
        _state.update {
            it.copy(
                addingParticipant = true,
                newParticipantName = "",
            )
        }
    }

    /**
     * Clearing the name as well means a reopened form starts empty.
     */
    fun cancelAddParticipant() {
        _state.update {
            it.copy(
                addingParticipant = false,
                newParticipantName = ""
            )
        }
    }

    // 按填写的称呼和角色加一位在场的人，并把之后记的话算在他/她名下
    fun confirmAddParticipant() {
        // Validation reads one snapshot; the final write re-reads the state through update, so the
        // roster grows from the current list.
        val s = _state.value
        val name = s.newParticipantName.trim()
        if (name.isEmpty()) {
            _state.update { it.copy(error = "请先填这位在场的人叫什么（用他/她自己的称呼）。") }
            return
        }
        // Names are compared after trimming both sides, case-sensitive and exact. Example: " 小王 "
        // matches an existing "小王" and is refused.
        if (s.participants.any { it.name.trim() == name }) {
            _state.update { it.copy(error = "已经有叫「$name」的人了，请换一个称呼。") }
            return
        }
        // 只允许一位相对方；再加人应选「见证人」
        if (s.newParticipantRole == ParticipantRole.COUNTERPARTY &&
            s.participants.any { it.role == ParticipantRole.COUNTERPARTY }
        ) {
            _state.update { it.copy(error = "已经有一位相对方了；再加人请选「见证人」。") }
            return
        }
        // The id is "p-" plus the first eight characters of a random UUID, for example
        // "p-3f2a9c1d".
        val person = DraftParticipant(
            id = "p-" + UUID.randomUUID().toString().take(8),
            name = name,
            role = s.newParticipantRole,
        )
        // The new person becomes the active speaker, so the next record is attributed to them
        // without a separate selectSpeaker call.
        _state.update {
            it.copy(
                participants = it.participants + person,
                addingParticipant = false,
                newParticipantName = "",
                activeSpeakerId = person.id,
                listenHint = "已加上在场的人：$name（${person.role.label}）。现在记的话会算在 $name 名下。",
                error = null,
            )
        }
    }

    /**
     * Changes one participant's role while keeping at most one counterparty and leaving the
     * recorder's role fixed.
     */
    fun updateParticipantRole(id: String, role: ParticipantRole) {
        val s = _state.value
        // An unknown id is ignored without an error.
        val target = ListenSession.participant(s.participants, id) ?: return
        if (target.isRecorder) return // 录者固定，不改角色
        // 相对方最多一位：改成相对方前先确认没别人占着
        if (role == ParticipantRole.COUNTERPARTY) {
            // The participant being changed is excluded, so setting COUNTERPARTY again on the
            // current counterparty passes.
            val other = s.participants.firstOrNull {
                it.id != id && it.role == ParticipantRole.COUNTERPARTY
            }
            if (other != null) {
                _state.update {
                    it.copy(error = "「${other.name}」已经是相对方了；一位相对方就够，其他人请标「见证人」。")
                }
                return
            }
        }
        _state.update { st ->
            st.copy(
                participants = st.participants.map { if (it.id == id) it.copy(role = role) else it },
                error = null,
            )
        }
    }

    // 只留数字、最多 11 位，存进名册
    fun updateParticipantPhone(id: String, phone: String) {
        // Non-digits are dropped before the 11-digit cap. Example: "+86 138-0000-0000" becomes
        // "8613800000000", then take(11) gives "86138000000". An id not in the roster changes
        // nothing but still clears the error.
        val digits = phone.filter { it.isDigit() }.take(11)
        _state.update { st ->
            st.copy(
                participants = st.participants.map { if (it.id == id) it.copy(phone = digits) else it },
                error = null,
            )
        }
    }

    fun startRenameParticipant(id: String) {
        // Opens the rename editor prefilled with the current name; an unknown id does nothing.
        val p = ListenSession.participant(_state.value.participants, id) ?: return
        _state.update { it.copy(renamingParticipantId = id, renamingText = p.name) }
    }

    fun updateRenamingText(text: String) = _state.update { it.copy(renamingText = text) }
    fun cancelRenameParticipant() = _state.update { it.copy(renamingParticipantId = null, renamingText = "") }

    // 改名只改名册展示名；已记录的原话记录逐字不动，其 subjectName/saidByName
    // 跟着同步换成新名。
    fun confirmRenameParticipant() {
        // Renaming needs an open editor; with no renamingParticipantId the call does nothing.
        val s = _state.value
        val id = s.renamingParticipantId ?: return
        val name = s.renamingText.trim()
        if (name.isEmpty()) {
            _state.update { it.copy(error = "名字不能空着。") }
            return
        }
        // The participant being renamed is excluded from the duplicate check, so saving an
        // unchanged name is allowed.
        if (s.participants.any { it.id != id && it.name.trim() == name }) {
            _state.update { it.copy(error = "已经有叫「$name」的人了。") }
            return
        }
        val oldName = s.participants.firstOrNull { it.id == id }?.name
        // Subject and speaker names are updated separately because a relayed record has the
        // recorder as speaker and another person as subject; either side may be the renamed
        // participant.
        val renamedRecords = s.records.map { r ->
            var nr = r
            if (r.subjectId == id) nr = nr.copy(subjectName = name)
            if (r.saidById == id) nr = nr.copy(saidByName = name)
            nr
        }
        _state.update {
            it.copy(
                participants = it.participants.map { p -> if (p.id == id) p.copy(name = name) else p },
                records = renamedRecords,
                renamingParticipantId = null,
                renamingText = "",
                listenHint = "已把「$oldName」改名为「$name」，原话记录不变。",
            )
        }
    }

    /**
     * Ids not in the roster are ignored so activeSpeakerId always points at a listed participant.
     */
    fun selectSpeaker(id: String) {
        if (_state.value.participants.none { it.id == id }) return

        _state.update { state ->
            state.copy(
                activeSpeakerId = id,
                // Switching speaker ends any relay and clears both messages.
                relayMode = false,
                relayTargetId = "",
                listenHint = null,
                error = null,
            )
        }
    }

    /**
     * Turns relay on only when the recorder holds the phone and someone else is present; relay
     * lets the recorder record on another person's behalf.
     */
    fun setRelayMode(enabled: Boolean) {
        val state = _state.value

        // Turning relay off keeps relayTargetId, so enabling it again reuses the previous target.
        if (!enabled) {
            _state.update {
                it.copy(
                    relayMode = false,
                )
            }
            return
        }

        // Relay needs the active speaker to be the recorder; a missing active speaker or a missing
        // recorder is refused the same way.
        val active = ListenSession.participant(state.participants, state.activeSpeakerId)
        val recorder = ListenSession.recorder(state.participants)
        if (active == null || recorder == null || active.id != recorder.id) {
            val name = active?.name ?: "还没选"
            _state.update {
                it.copy(
                    error = "只有记录人才能替别人转述；现在拿手机的是「$name」。",
                )
            }
            return
        }

        // At least one non-recorder is needed to relay for; it also supplies the default target.
        val nonRecorder = state.participants.firstOrNull { !it.isRecorder }
        if (nonRecorder == null) {
            _state.update {
                it.copy(
                    error = "先加一位在场说话人，才能替对方转述。",
                )
            }
            return
        }

        // The target comes from the snapshot taken at the start of the method, not from the value
        // inside update.
        _state.update {

            it.copy(
                relayMode = true,
                // Keep the chosen target, else default to the first non-recorder.
                relayTargetId = state.relayTargetId.ifBlank { nonRecorder.id },
            )
        }
    }

    /**
     * The id is not validated here; addTranscriptCard checks it when the record is made.
     */
    fun setRelayTarget(id: String) {
        _state.update {
            it.copy(
                relayTargetId = id,
            )
        }
    }

    /**
     * Editing the text drops the current error.
     */
    fun updateDraftInput(text: String) {
        _state.update {
            it.copy(
                draftInput = text,
                error = null,
            )
        }
    }

    /**
     * Adds one record for the active speaker, or for the relay target in relay mode, after
     * ListenSession.canAddRecord approves it.
     */
    fun addTranscriptCard(raw: String, inputMode: RecordInputMode = RecordInputMode.TYPED) {
        val state = _state.value
        val validationError = ListenSession.canAddRecord(
            participants = state.participants,
            activeSpeakerId = state.activeSpeakerId,
            relayMode = state.relayMode,
            relayTargetId = state.relayTargetId,
            rawText = raw,
        )

        // On a validation error the input text stays in place so the user can correct and retry.
        if (validationError != null) {
            _state.update {
                it.copy(
                    error = validationError,
                )
            }
            return
        }

        // These non-null assertions rely on canAddRecord having refused any state without a
        // recorder or a resolvable active speaker; if it did not, they throw.
        val recorder = ListenSession.recorder(state.participants)!!

        val active = ListenSession.participant(state.participants, state.activeSpeakerId)!!

        val relayTarget = ListenSession.participant(state.participants, state.relayTargetId)

        // In relay mode an unknown relay target ends the call without any message or state change.
        val subject = if (state.relayMode) relayTarget ?: return else active

        val source = if (state.relayMode) UtteranceSource.RELAYED else UtteranceSource.ORIGINAL

        val record = ListenSession.newRecord(state.participants, subjectId = subject.id, source = source, rawText = raw, inputMode = inputMode)

        // The number shown is the count before adding plus one. Example: three existing records
        // give item 4.
        val recordedNo = state.records.size + 1

        val hint =
            if (source == UtteranceSource.RELAYED) {
                "已记下第 $recordedNo 条：这是记录人 ${recorder.name} 替 ${subject.name} 转述的（${inputMode.label}）。" +
                    "要等 ${subject.name} 本人确认。"
            } else {
                "已记下第 $recordedNo 条：${subject.name} 的${inputMode.label}原话。请 ${subject.name} 本人核对下面的复述。"
            }

        // Each record ends relay mode and clears the target, so relaying for another item needs
        // relay turned on again.
        _state.update {
            it.copy(
                records = it.records + record,
                draftInput = "",
                relayMode = false,
                relayTargetId = "",
                listenHint = hint,
                error = null,
            )
        }
    }

    /**
     * Only unconfirmed records can be withdrawn; an unknown id does nothing.
     */
    fun removeRecord(recordId: String) {
        val state = _state.value

        val record = state.records.firstOrNull { it.id == recordId } ?: return

        // A confirmed record is refused and the subject is pointed to the revise flow, so a
        // confirmed item cannot disappear from the record.
        if (record.confirmed) {
            _state.update {
                it.copy(
                    error = "这条已经本人确认了，不能直接删。要改请${record.subjectName}本人点「不对，我改」。",
                )
            }
            return
        }
        _state.update {
            it.copy(
                records = it.records.filterNot { r -> r.id == recordId },
                listenHint = "已撤回这条还没确认的记录。",
                error = null,
            )
        }
    }

    /**
     * Who may confirm is decided by ListenSession.confirm, given the active speaker id; each
     * outcome is mapped to a hint or an error.
     */
    fun confirmRecord(recordId: String) {
        val state = _state.value
        when (val outcome = ListenSession.confirm(state.records, state.participants, recordId, state.activeSpeakerId)) {
            is ConfirmOutcome.Confirmed -> {
                // The label is looked up in the records from before the update, which still
                // contain this id.
                _state.update {
                    it.copy(
                        records = outcome.records,
                        listenHint =
                            "已记下：${outcome.record.subjectName}本人确认" +
                                "「${ListenSession.labelOf(state.records, recordId)}」就是这个意思。",
                        error = null,
                    )
                }
            }
            is ConfirmOutcome.AlreadyConfirmed -> {
                _state.update {
                    it.copy(
                        listenHint = "这条已经由${outcome.record.confirmedByName}本人确认过了。",
                    )
                }
            }
            is ConfirmOutcome.RejectedNotSelf -> {
                _state.update { it.copy(error = outcome.message) }
            }
            is ConfirmOutcome.NotFound -> {
                _state.update { it.copy(error = outcome.message) }
            }
        }
    }

    /**
     * Notes that the item waits for its subject's own confirmation and says who
     * must confirm it before the draft can be tidied up.
     */
    fun markKeepPending(recordId: String) {
        // Only sets a hint; the record itself is not changed.
        val snap = _state.value
        val rec = snap.records.find { it.id == recordId } ?: return
        _state.update {
            it.copy(
                listenHint =
                    "已记着：${ListenSession.labelOf(snap.records, recordId)}" +
                        " 等 ${rec.subjectName} 本人确认，确认前不能整理。",
                error = null,
            )
        }
    }

    // ── Restatement revision loop ─────────────────────────

    /** Open the inline editor on the selected speaker's disputed verbatim. */
    fun startEditRestatement(recordId: String) {
        // Only the record's subject, as active speaker, may open the editor; it starts from the
        // text of the current version.
        val snap = _state.value
        val rec = snap.records.find { it.id == recordId } ?: return
        if (rec.subjectId != snap.activeSpeakerId) {
            _state.update {
                it.copy(
                    error =
                        "只有${rec.subjectName}本人能改自己说的话；" +
                            "请把手机交给${rec.subjectName}。",
                )
            }
            return
        }
        _state.update {
            it.copy(editingRecordId = recordId, editingRestatement = rec.current.text, error = null)
        }
    }

    fun updateEditingRestatement(text: String) {
        _state.update { it.copy(editingRestatement = text) }
    }

    fun cancelEditRestatement() {
        _state.update { it.copy(editingRecordId = null, editingRestatement = "") }
    }

    /**
     * Saves the edited restatement as a new version via [ListenSession.revise]; the
     * prior version is kept. Only the subject of the item may save; any refusal is
     * shown as an error. After saving, the subject has to confirm the new version.
     */
    fun saveRestatement() {
        // Does nothing when no editor is open. When refused, editingRecordId stays set, so the
        // editor stays open with the text.
        val snap = _state.value
        val recordId = snap.editingRecordId ?: return
        when (val out = ListenSession.revise(
            snap.records, snap.participants, recordId, snap.activeSpeakerId, snap.editingRestatement,
        )) {
            is ReviseOutcome.Revised -> {
                _state.update {
                    it.copy(
                        records = out.records,
                        editingRecordId = null,
                        editingRestatement = "",
                        listenHint =
                            "第 ${out.record.versionCount} 版已保存（前一版保留着，不覆盖）；" +
                                "请${out.record.subjectName}本人现在点「对，就是这个意思」再确认一次，" +
                                "确认后才能整理。",
                        error = null,
                    )
                }
            }
            is ReviseOutcome.RejectedNotSelf ->
                _state.update { it.copy(error = out.message) }
            is ReviseOutcome.Invalid ->
                _state.update { it.copy(error = out.message) }
            is ReviseOutcome.NotFound ->
                _state.update { it.copy(error = out.message) }
        }
    }

    // ── Conflicting-amount resolution: choose a version ──

    /**
     * Choose one observed version of a conflicting amount, as an explicit choice by
     * the selected speaker ([ChooseAmountOutcome]); the earlier version stays in the
     * record's version history.
     */
    fun chooseAmountVersion(recordId: String, cents: Long) {
        // All rules, including who may choose, are decided by ListenSession.chooseAmountVersion;
        // here its outcome is only mapped to a hint or an error.
        val snap = _state.value
        when (val out = ListenSession.chooseAmountVersion(
            snap.records, snap.participants, recordId, snap.activeSpeakerId, cents,
        )) {
            is ChooseAmountOutcome.Chosen ->
                _state.update {
                    it.copy(
                        records = out.records,
                        listenHint =
                            "已记下：这笔金额以 ${AmountEvidence.display(cents)} 为准" +
                                "（${out.record.subjectName}本人选的）；前一版仍保留可查。",
                        error = null,
                    )
                }
            is ChooseAmountOutcome.RejectedNotSelf ->
                _state.update { it.copy(error = out.message) }
            is ChooseAmountOutcome.Invalid ->
                _state.update { it.copy(error = out.message) }
            is ChooseAmountOutcome.NotFound ->
                _state.update { it.copy(error = out.message) }
        }
    }

    // ── Speaker reassignment ──

    /** Open the speaker-correction picker for one verbatim item. */
    fun openSpeakerPicker(recordId: String) {
        // Any id is accepted; reassignSpeaker checks it and closes the picker afterwards.
        _state.update { it.copy(speakerPickerRecordId = recordId) }
    }

    fun closeSpeakerPicker() {
        _state.update { it.copy(speakerPickerRecordId = null) }
    }

    /**
     * Reassign a verbatim item to [participantId] via [ListenSession.reassign] and
     * close the picker; the new subject is told to confirm it again.
     */
    fun reassignSpeaker(recordId: String, participantId: String) {
        val snap = _state.value
        // The picker is closed for every outcome, so a failed reassignment also needs the picker
        // reopened.
        when (val out = ListenSession.reassign(snap.records, snap.participants, recordId, participantId)) {
            is ReassignOutcome.Reassigned ->
                _state.update {
                    it.copy(
                        records = out.records,
                        speakerPickerRecordId = null,
                        listenHint = "已把这条改成「${out.record.subjectName}」的话；需要${out.record.subjectName}本人重新确认。",
                        error = null,
                    )
                }
            is ReassignOutcome.Invalid ->
                _state.update { it.copy(speakerPickerRecordId = null, error = out.message) }
            is ReassignOutcome.NotFound ->
                _state.update { it.copy(speakerPickerRecordId = null, error = out.message) }
        }
    }

    /**
     * Expand/collapse one item's version history inline.
     * One item open at a time — a second tap on a different card takes over.
     */
    fun toggleVersions(recordId: String) {
        // Tapping the open item collapses it; tapping another item replaces it, since only one id
        // is held.
        _state.update {
            val next = if (it.expandedVersionsRecordId == recordId) null else recordId
            it.copy(expandedVersionsRecordId = next)
        }
    }

    /** 当前 listening pending gate（UI 可读）。 */
    fun currentGate(): ListenGate = ListenSession.gate(_state.value.records, _state.value.participants)

    /**
     * 「听」结束，进入「整理」。
     *
     * gate 未通过时：没有原话或参与者不足两人，或听链未开启，则停在原地并给出原因；
     * 否则按听链草稿模式继续整理。
     */
    fun finishListeningAndOrganize() {
        // This snapshot feeds the organize step. The deposit check in buildOrganizeFromRecords reads the live state
        // instead.
        val s = _state.value
        // The gate lists pending records and reasons; a blocked gate is a hard stop only in the
        // cases tested below.
        val gate = ListenSession.gate(s.records, s.participants)
        if (gate.blocked) {
            // No records or fewer than two participants always stop; otherwise a blocked gate
            // stops only when the listening chain is off.
            val hardBlock = s.records.isEmpty() || s.participants.size < 2
            if (hardBlock || !listeningChainEnabled()) {
                _state.update {
                    it.copy(
                        error = gate.reasons.joinToString("；"),
                    )
                }
                // Returning here leaves the stage and hadOrganized unchanged, so the user stays
                // in listening.
                return
            }
            // 草稿模式：仍有待参与者本人确认的原话，先生成草稿。
            _state.update {
                it.copy(
                    listenHint = "DEP-01 草稿模式：还有 ${gate.pendingRecordIds.size} 条待参与者本人 OTP 确认。" +
                        "将先生成草稿（draft + listening pending），生成后由本人确认；草稿不是完成、不生成证明。",
                    error = null,
                )
            }
        }
        // Organize fields are built from the snapshot taken above, while the deposit check inside
        // reads the live state.
        buildOrganizeFromRecords(s)
        // hadOrganized is set right after the synchronous build; in "ai" mode the AI result may
        // arrive later.
        _state.update { it.copy(hadOrganized = true) }
    }

    /**
     * Resets and fills the organize fields from the records, so title, reason, amount, method and
     * clauses are rebuilt on every entry and earlier manual edits to them are replaced.
     */
    private fun buildOrganizeFromRecords(s: AgreementDraftState) {
        // Amount, method and deadline candidates come only from confirmed records, while questions
        // and clauses are built from all records.
        val confirmedRecords = s.records.filter { it.confirmed }
        val questions = DraftSources.questionsFromRecords(s.records)
        val clauses = DraftSources.clausesFromRecords(s.records)

        val counterparty = ListenSession.counterparty(s.participants)?.name.orEmpty()

        // 原话上已选定的金额优先；否则只有一个不同金额候选时才预填。
        val picked = s.records.firstNotNullOfOrNull { it.chosenAmountCents }
        // Passing null means no AI amount is added at this step; applyAiDraft rebuilds the
        // candidates with the AI amount.
        val amountCandidates = AmountEvidence.candidates(confirmedRecords, null)
        val methodCandidates = FieldEvidence.methodCandidates(confirmedRecords)
        // Candidates are compared by method text. Example: two candidates with the same method
        // text count as one, so that text is prefilled with the first candidate's id.
        val methodDistinct = methodCandidates.map { it.method }.distinct()
        // A deposit settlement never gets a prefilled method, so the user has to choose it
        // explicitly.
        val isDepositSettlement =
            initialMode == "settlement" && _state.value.settlementKind == SettlementKind.DEPOSIT
        // 付款保证金：付款方式由用户自己选，不预填
        val prefillMethod =
            if (!isDepositSettlement && methodDistinct.size == 1) methodDistinct.first() else ""
        val prefillMethodChoice =
            if (!isDepositSettlement && methodDistinct.size == 1) methodCandidates.first().id else null
        val deadlineCandidates = FieldEvidence.deadlineEvidences(confirmedRecords)

        _state.update {
            it.copy(
                stage = DraftStage.ORGANIZE,
                title = "",
                titleInferred = false,
                reason = "",
                reasonInferred = false,
                amountYuan = picked?.let { AmountEvidence.yuanInput(it) }
                    ?: if (AmountEvidence.distinctCount(amountCandidates) == 1) {
                        // A single distinct amount is prefilled. Example: two candidates of 5000
                        // cents give distinctCount 1, so the field gets yuanInput(5000); amounts
                        // of 5000 and 6000 leave it empty for the user to choose.
                        AmountEvidence.yuanInput(amountCandidates.first().cents)
                    } else {
                        ""
                    },
                amountChoiceId = picked?.let { "amt-$it" }
                    ?: if (AmountEvidence.distinctCount(amountCandidates) == 1) {
                        // A picked amount is written as the id "amt-" plus cents, for example
                        // "amt-12000"; otherwise the single candidate's own id is used.
                        amountCandidates.first().id
                    } else {
                        null
                    },
                amountManual = false,
                method = prefillMethod,
                counterparty = counterparty,
                // 个人空间：收款凭据默认当面，付款保证金默认远程
                signingMode = when {
                    // The signing mode is reset on each organize, so a mode chosen in an earlier
                    // organize pass is lost unless the session is a personal receipt or
                    // settlement.
                    initialMode == "receipt" && initialSpace == "personal" -> "in_person"
                    initialMode == "settlement" && initialSpace == "personal" -> "remote"
                    else -> ""
                },
                clauses = clauses,
                questions = questions,
                amountCandidates = amountCandidates,
                methodCandidates = methodCandidates,
                methodChoiceId = prefillMethodChoice,
                methodManual = false,
                deadlineEvidences = deadlineCandidates,
                currentHolderId = ListenSession.recorder(it.participants)?.id ?: it.currentHolderId,
                busyAi = initialMode == "ai",
                error = null,
            )
        }
        // Only "ai" mode adds the remote draft; busyAi was set above for that mode alone, and
        // runAiDraft clears it.
        if (initialMode == "ai") runAiDraft(s.records)
    }

    /**
     * Sends the confirmed utterances as one text to the AI draft service and merges the result
     * when it arrives.
     */
    private fun runAiDraft(records: List<UtteranceRecord>) {
        val confirmedUtterances = records.filter { it.confirmed }
        // Current versions are joined with a Chinese full stop, in record order.
        val original = confirmedUtterances.joinToString("。") { it.current.text }
        // With no confirmed text there is nothing to send, so busyAi is cleared here or the screen
        // would stay busy.
        if (original.isBlank()) {
            _state.update {
                it.copy(
                    busyAi = false,
                    error = "没有已确认的原话，暂时不能整理。",
                )
            }
            return
        }
        // The result is applied whenever it arrives, against the state at that time, since
        // applyAiDraft reads the live value.
        viewModelScope.launch {
            receiptRepo.aiDraft(original)
                .onSuccess { draft -> applyAiDraft(draft, confirmedUtterances) }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            busyAi = false,
                            error = "还没整理完，你说过的原话都在；可以重试，也可以稍后再整理。" +
                                (e as? AppException)?.message?.let { m -> "（$m）" }.orEmpty(),
                        )
                    }
                }
        }
    }

    /**
     * Merges the AI result into the live state, keeping records-based evidence and any user-picked
     * amount.
     */
    private fun applyAiDraft(draft: AiDraftResult, confirmedUtterances: List<UtteranceRecord>) {
        val s = _state.value
        // AI 给出的金额只作为候选，非正数忽略。
        val c = draft.amountCents?.takeIf { it > 0 }
        // Amount candidates are replaced, not appended, by this combined list.
        val aiAmountCandidates = AmountEvidence.candidates(confirmedUtterances, c)
        // AI 条款在前，与已有条款按规范化内容去重，最多 12 条。
        val clauseDrafts = draft.clauses
            .map { DraftSources.clauseFromAi(it.title, it.content, confirmedUtterances) }
            .let { fromAi -> (fromAi + s.clauses).distinctBy { DraftSources.normalize(it.content) } }
            .take(12)
        // Question merging is left to DraftSources.mergeAiQuestions, starting from the questions
        // at the time the result arrives.
        val mergedQuestions = DraftSources.mergeAiQuestions(s.questions, draft.questions)

        // An amount the subject picked on a record still overrides anything the AI suggests.
        val picked = s.records.firstNotNullOfOrNull { it.chosenAmountCents }
        // An empty AI title keeps the existing title but marks it as not inferred; the same
        // applies to the reason below.
        val aiTitle = draft.title.trim()
        val aiReason = draft.reason.trim()
        _state.update {
            it.copy(
                amountCandidates = aiAmountCandidates,
                amountYuan = picked?.let { cents -> AmountEvidence.yuanInput(cents) }
                    ?: if (AmountEvidence.distinctCount(aiAmountCandidates) == 1) {
                        AmountEvidence.yuanInput(aiAmountCandidates.first().cents)
                    } else {
                        ""
                    },
                amountChoiceId = picked?.let { cents -> "amt-$cents" }
                    ?: if (AmountEvidence.distinctCount(aiAmountCandidates) == 1) {
                        aiAmountCandidates.first().id
                    } else {
                        null
                    },
                amountManual = false,
                clauses = clauseDrafts,
                questions = mergedQuestions,
                title = aiTitle.ifEmpty { it.title },
                titleInferred = aiTitle.isNotEmpty(),
                reason = aiReason.ifEmpty { it.reason },
                reasonInferred = aiReason.isNotEmpty(),
                busyAi = false,
                error = null,
                aiUsed = true,
            )
        }
    }

    /**
     * Returns to listening without clearing organize data; finishListeningAndOrganize will
     * overwrite it.
     */
    fun backToListen() {
        // hadOrganized and the organize fields are kept, so returning to organize rebuilds them
        // from the records.
        _state.update {
            it.copy(
                stage = DraftStage.LISTEN,
                listenHint = "回到「听」：补说的内容同样要绑定说话人并经本人确认，再开始整理。",
                error = null,
            )
        }
    }

    /**
     * For receipts a title edit keeps existing confirmations; for every other doc kind it wipes
     * them.
     */
    fun updateTitle(text: String) {
        _state.update {
            val next = it.copy(title = text, titleInferred = false, error = null)
            if (it.docKind == "receipt") next else clearDocumentConfirmations(next)
        }
    }

    /**
     * Same receipt exception as updateTitle, applied to the reason.
     */
    fun updateReason(text: String) {
        _state.update {
            val next = it.copy(reason = text, reasonInferred = false, error = null)
            if (it.docKind == "receipt") next else clearDocumentConfirmations(next)
        }
    }

    /**
     * Alias edits do not wipe confirmations.
     */
    fun updateInitiatorAlias(text: String) {
        _state.update { it.copy(initiatorAlias = text) }
    }

    /**
     * Phone edits do not wipe confirmations either, and the phone is stored as typed, without
     * digit filtering.
     */
    fun updateCounterpartyPhone(text: String) {
        _state.update { it.copy(counterpartyPhone = text, error = null) }
    }

    /**
     * A method edit wipes confirmations for every doc kind, receipts included.
     */
    fun updateMethod(text: String) {
        _state.update {
            // 手改方式：不再对应任何候选
            clearDocumentConfirmations(it.copy(
                method = text,
                methodInferred = false,
                methodChoiceId = null,
                methodManual = true,
            ))
        }
    }

    /**
     * Choosing a candidate also wipes confirmations, even when it matches the current method.
     */
    fun chooseMethodCandidate(candidate: MethodCandidate) {
        _state.update {
            clearDocumentConfirmations(it.copy(
                method = candidate.method,
                methodChoiceId = candidate.id,
                methodManual = false,
                error = null,
            ))
        }
    }

    /**
     * 用户确认已知晓内容被修改通知后，去掉该通知。
     */
    fun clearContentChangedNotice() {
        _state.update {
            it.copy(
                contentChangedAfterConfirm = false,
            )
        }
    }

    /**
     * Signing mode changes keep confirmations; submit checks confirmations according to this mode.
     */
    fun updateSigningMode(mode: String) {
        _state.update { it.copy(signingMode = mode, error = null) }
    }

    /**
     * Any typed text, including an empty one, marks the amount as manual and unlinks it from
     * candidates.
     */
    fun updateAmount(text: String) {
        // 手工输入金额：不再对应任何候选
        _state.update {
            clearDocumentConfirmations(it.copy(
                amountYuan = text,
                amountChoiceId = null,
                amountManual = true,
                error = null,
            ))
        }
    }

    /**
     * Reference prices are shown but refused as a choice, leaving the amount unchanged.
     */
    fun chooseAmountCandidate(candidate: AmountCandidate) {
        if (candidate.isReference) {
            // 参考价/估价不可选，只展示提示
            _state.update {
                it.copy(
                    error = "这是原话里的参考价/估价（如购买价/原价），不是本约定的赔偿金额，不能作为当前版本。",
                )
            }
            return
        }
        // Selecting a candidate copies its prepared yuan text and id and wipes confirmations.
        _state.update {
            clearDocumentConfirmations(it.copy(
                amountYuan = candidate.yuanInput,
                amountChoiceId = candidate.id,
                amountManual = false,
                error = null,
            ))
        }
    }

    // 再点同一个标签就收起
    fun toggleTag(key: String) {
        // Only one tag is expanded at a time.
        _state.update { it.copy(expandedTagKey = if (it.expandedTagKey == key) null else key) }
    }

    /** 改某条的标题或内容；来自本人确认原话的条目会标注已被改过。 */
    fun updateClause(index: Int, title: String? = null, content: String? = null) {
        // A null title or content keeps that part unchanged. An index with no clause changes
        // nothing in the list but still runs the confirmation reset.
        _state.update { s ->
            val clauses = s.clauses.mapIndexed { i, c ->
                if (i != index) c else c.copy(
                    title = title ?: c.title,
                    content = content ?: c.content,
                    sourceText = if (c.confirmedSource) "来源：记录人改过，和原话不一致（原话仍保留在听记录里）" else c.sourceText,
                    editedByUser = true,
                )
            }
            // Edits also clear the error, unlike removeClause.
            clearDocumentConfirmations(s.copy(clauses = clauses, error = null))
        }
    }

    /**
     * New clauses get the id "user-" plus eight UUID characters and start with empty content,
     * marked as user input not confirmed by anyone.
     */
    fun addEmptyClause() {
        _state.update {
            clearDocumentConfirmations(it.copy(clauses = it.clauses + DraftClause(
                id = "user-${UUID.randomUUID().toString().take(8)}",
                title = "补的一条",
                content = "",
                sourceKind = SourceKind.USER_INPUT,
                sourceText = "来源：记录人补的，还没有本人确认",
            )))
        }
    }

    /** 删一条；本人确认过的原话不能删，只给提示。 */
    fun removeClause(index: Int) {
        // An index outside the list is ignored.
        val target = _state.value.clauses.getOrNull(index) ?: return
        // Clauses sourced from confirmed records cannot be removed here; the user is sent back to
        // the listen stage.
        if (target.confirmedSource) {
            _state.update {
                it.copy(
                    error = "这条来自本人确认过的原话，不能删。要让本人改口，请回「听」阶段由本人点「不对，我改」。",
                )
            }
            return
        }
        // Removal is by position, filtering against the current list inside update.
        _state.update { s ->
            val kept = s.clauses.filterIndexed { i, _ -> i != index }
            // Deleting leaves error as it was, so an earlier notice stays visible.
            clearDocumentConfirmations(s.copy(clauses = kept))
        }
    }

    /**
     * Any id is accepted; confirmDocumentAsHolder refuses one that is not a participant.
     */
    fun setCurrentHolder(participantId: String) {
        _state.update {
            it.copy(
                currentHolderId = participantId,
            )
        }
    }

    /**
     * Records one confirmation for whoever currently holds the phone; each participant id can
     * confirm only once until an edit wipes the map.
     */
    fun confirmDocumentAsHolder() {
        val s = _state.value
        val holder = ListenSession.participant(s.participants, s.currentHolderId)
        if (holder == null) {
            _state.update { it.copy(error = "请先选现在手机在谁手里。") }
            return
        }
        if (s.documentConfirmations.containsKey(holder.id)) {
            _state.update { it.copy(error = "${holder.name}已经确认过这份内容了。") }
            return
        }
        // The name is copied at confirmation time, so a later rename does not change it.
        val confirmation = DocumentConfirmation(
            participantId = holder.id,
            name = holder.name,
            confirmedAt = System.currentTimeMillis(),
        )
        _state.update { current ->
            current.copy(
                error = null,
                documentConfirmations = current.documentConfirmations + (holder.id to confirmation),
            )
        }
    }

    /**
     * Sessions that never used the listen stage get no blockers from this check.
     */
    fun signBlockers(): List<DraftBlocker> {
        val s = _state.value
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

    /**
     * Choosing the current kind does nothing. Switching clears the method and its
     * explicit-confirmation flag, so the method has to be chosen again for the new kind; document
     * confirmations are kept.
     */
    fun setSettlementKind(kind: SettlementKind) {
        _state.update {
            if (it.settlementKind == kind) it
            else it.copy(
                method = "",
                methodManual = false,
                methodChoiceId = null,
                settlementKind = kind,
                settlementMethodConfirmed = false,
                error = null,
            )
        }
    }

    /**
     * This is the only place that sets settlementMethodConfirmed, which settlementBlockers passes
     * on as explicit confirmation.
     */
    fun chooseSettlementRefundMethod(optionId: String, label: String) {
        _state.update {
            it.copy(
                method = label,
                methodManual = false,
                methodChoiceId = optionId,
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
            methodExplicitlyConfirmed = s.settlementMethodConfirmed,
        )
    }

    /**
     * Facts are read from all records, confirmed or not; any filtering is left to
     * SettlementEvidence.
     */
    fun settlementFacts(): SettlementFacts = SettlementEvidence.extract(_state.value.records)

    /**
     * Every participant must have confirmed; an empty roster returns false, not true.
     */
    fun canSignAfterDocumentConfirmations(): Boolean = run {
        val s = _state.value
        val users = s.participants
        users.isNotEmpty() && users.all { it.id in s.documentConfirmations }
    }

    /** 按文书类型取对应的阻断项，再判断是否可以签字。 */
    fun canGenerateDocument(): Boolean = run {
        val s = _state.value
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

    /**
     * Reads a recorded audio file, sends it for transcription and adds the text as a record; the
     * file is deleted afterwards on every path.
     */
    fun transcribeLocalFile(file: File) {
        viewModelScope.launch {
            _state.update { it.copy(busyTranscribe = true, error = null) }
            try {
                val bytes = withContext(Dispatchers.IO, AgreementDraftReadFileBytes(file))
                // Files under 1500 bytes are treated as too short and never uploaded; the return
                // still runs the finally block.
                if (bytes.size < 1500) {
                    _state.update {
                        it.copy(busyTranscribe = false, error = "录音太短，请按住多说一会儿。")
                    }
                    return@launch
                }
                // NO_WRAP produces the Base64 text as a single line with no line breaks.
                val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                val result = repo.transcribeAudio(b64, "m4a")
                // A successful call with blank text is shown as an error instead of adding an
                // empty record.
                if (result.isSuccess) {
                    val text = result.getOrThrow().text.trim()
                    if (text.isBlank()) {
                        _state.update {
                            it.copy(busyTranscribe = false, error = "没有识别到说话内容，请再说一次或直接打字。")
                        }
                    } else {
                        _state.update { it.copy(busyTranscribe = false) }
                        // The text then goes through the same validation as typed input, so it can
                        // still be refused, for example in relay mode without a valid target.
                        addTranscriptCard(text, RecordInputMode.LOCAL_ASR)
                    }
                }
                // A failed call maps to an error, with the server message appended only when it is
                // an AppException.
                result.exceptionOrNull()?.let { e ->
                    _state.update {
                        it.copy(
                            busyTranscribe = false,
                            error = "语音识别失败，请直接打字或重试。" + ((e as? AppException)?.message?.let { m -> "（$m）" } ?: ""),
                        )
                    }
                }
            } finally {
                // Deletion runs on the IO dispatcher in finally, covering success, the short-file
                // return and errors alike.
                withContext(Dispatchers.IO, AgreementDraftDeleteFile(file))
            }
        }
    }

    /**
     * A null result means the roster cannot form a listening sync request; submit reports this in
     * its sync message instead of failing.
     */
    private fun buildListeningRequest(s: AgreementDraftState, myPhone: String): ListeningSaveRequest? =
        ListeningSync.build(s.participants, s.records, s.clauses, myPhone)

    /** 提交草稿：校验通过后异步创建约定（loading → 结果）。 */
    fun submit(requireComplete: Boolean, onCreated: (agreementId: String) -> Unit) {
        // All checks use one snapshot, and the request built below is taken from it too, so edits
        // after this call are not sent.
        val s = _state.value
        val isReceipt = s.docKind == "receipt"
        val isSettlement = s.docKind == "settlement_confirm"
        // The listening-chain path applies only to ordinary sign documents. When it is on, the blocker
        // check and every confirmation check below are skipped.
        val listeningChainDraft = !isReceipt && !isSettlement && listeningChainEnabled()
        // Blockers are computed even when they do not stop the submit, because they are stored in
        // the gate store after creation.
        val blockers = if (isReceipt) receiptBlockers() else if (isSettlement) settlementBlockers() else signBlockers()
        // A submit with requireComplete false, or a listening-chain draft, passes even with open
        // blockers.
        if (!listeningChainDraft && requireComplete && blockers.isNotEmpty()) {
            _state.update { it.copy(error = "还有 ${blockers.size} 项没确认，补齐后才能签：${blockers.first().title}") }
            return
        }
        // 结算确认只能远程签署。
        if (isSettlement && s.signingMode != "remote") {
            _state.update { it.copy(error = "结算确认/押金退还本批只能远程完成（对方 H5 手机号验证并本人确认）。") }
            return
        }
        // Confirmation checks apply only to complete submits outside the listening chain, and not
        // to settlements or remote receipts.
        if (!listeningChainDraft && requireComplete && !isSettlement && !(isReceipt && s.signingMode == "remote")) {
            // For remote signing, only the recorder's own confirmation is required, since the
            // other side confirms remotely.
            if (s.signingMode == "remote") {
                // 远程签署只要求发起人（记录人）本人先确认。
                val initiator = ListenSession.recorder(s.participants)
                if (initiator == null || !s.documentConfirmations.containsKey(initiator.id)) {
                    _state.update { it.copy(error = "远程签署前请先由发起人本人确认这份内容（无需代对方确认）。") }
                    return
                }
            } else if (!canSignAfterDocumentConfirmations()) {
                // Lists every participant without a confirmation. Example: A confirmed, B and C
                // did not, so the error names B and C.
                val missing = s.participants.filter { !s.documentConfirmations.containsKey(it.id) }
                _state.update { st ->
                    st.copy(
                        error = "签之前要每人本人确认；还差：${missing.joinToString("、") { it.name }}",
                    )
                }
                return
            }
        }
        // Further field checks and the final values for title, reason, amount, counterparty and
        // signing mode come from prepareDraftSubmission; an Error result stops the submit.
        val prep = prepareDraftSubmission(s, requireComplete, blockers)
        if (prep is DraftSubmitPrep.Error) {
            _state.update { it.copy(error = prep.message) }
            return
        }
        prep as DraftSubmitPrep.Ready
        // Receipts prefer the first payment date found in the records, then the session date, then
        // today; other kinds skip the record lookup.
        val entryDate = if (isReceipt) {
            ReceiptEvidence.firstPaymentDate(s.records) ?: s.occurredOn.ifBlank { ReceiptRepository.today() }
        } else {
            s.occurredOn.ifBlank { ReceiptRepository.today() }
        }
        // A blank method is sent as a fixed placeholder text; below, the method is cut to 40
        // characters.
        val entryMethod = s.method.trim().ifBlank { "待确认" }
        // Receipt and settlement clauses are generated from the records; other kinds send the
        // user's clause list converted for the server.
        val amendmentClauses = when {
            isReceipt -> ReceiptEvidence.draftClauses(s.records, s.participants, s.amountYuan, s.method.trim(), prep.signingMode)
            isSettlement -> SettlementEvidence.draftClauses(s.settlementKind, s.records, s.participants, s.amountYuan, s.method.trim())
            else -> DraftSources.toAiClauses(s.clauses)
        }
        // busySave is set inside the coroutine, so it covers only the network call.
        viewModelScope.launch {
            _state.update { it.copy(busySave = true, error = null) }
            val result = repo.createAgreement(
                CreateAgreementRequest(
                    space = s.space,
                    docKind = s.docKind,
                    title = prep.title,
                    reason = prep.reason,
                    amountCents = prep.amountCents,
                    occurredOn = entryDate,
                    method = entryMethod.take(40),
                    initiatorAlias = s.initiatorAlias.trim().ifBlank { null },
                    counterparty = prep.counterparty,
                    counterpartyPhone = prep.counterpartyPhone,
                    signingMode = prep.signingMode,
                    clauses = amendmentClauses,
                ),
            )
            // On success, blocker texts and extra gate items are stored against the new agreement,
            // or that agreement's gate entry is cleared when none remain.
            result.onSuccess { res ->
                val blockerItems = (blockers.map { "${it.title}：${it.detail}" } + prep.extraGateItems).distinct()
                if (blockerItems.isNotEmpty()) gateStore.saveBlockedItems(res.agreement.id, blockerItems)
                else gateStore.clear(res.agreement.id)
                // Resolves the phone in the same way as currentPhone, used to build the listening
                // request.
                val myPhone = accountKey.ifBlank { Graph.sessionStore.cachedPhone.orEmpty() }
                val listeningReq = buildListeningRequest(s, myPhone)
                val syncMsg = if (listeningReq == null) {
                    "未提交服务端听链：请在「这份约定有谁？」为每位参与者填写本人 11 位手机号（不能与记录人重复）。未提交时不能做参与者本人 OTP 确认，也不生成 DEP-01 证明。"
                } else {
                    // The listening save runs after the agreement exists. Its result becomes the
                    // sync message, and a failure does not undo the created agreement.
                    repo.saveAgreementListening(res.agreement.id, listeningReq).fold(
                        onSuccess = {
                            "听链已提交服务端：参与者可用本人手机号 OTP 登录后确认/改口自己的原话；未全部本人确认不能完成。"
                        },
                        onFailure = { e -> "听链提交失败（未生成 DEP-01 证明依据）：${(e as? AppException)?.message ?: "网络错误"}" },
                    )
                }
                // The banner is stored only for sessions that used the listen stage, but the note
                // below is set in every case.
                if (s.listenStageUsed) gateStore.saveSyncBanner(res.agreement.id, syncMsg)
                // 提交成功后清掉草稿存档，并停止再写存档。
                sessionSuppressed = true
                sessionStore.clear(accountKey, initialMode, initialSpace)
                _state.update { it.copy(busySave = false, listeningSyncNote = syncMsg) }
                // The callback runs only after busySave is cleared and the snapshot is removed.
                onCreated(res.agreement.id)
            }.onFailure { e ->
                _state.update {
                    // On failure the draft and its snapshot stay in place so the user can retry.
                    it.copy(
                        busySave = false,
                        error = (e as? AppException)?.message ?: "保存失败，请稍后重试",
                    )
                }
            }
        }
    }

    private companion object {
        /**
         * Helper para relanzar un [Throwable] sin "envolverlo" como causa en una [RuntimeException],
         * hack estándar para re-lanzar tipos checked en Java.
         */
        @Suppress("UNCHECKED_CAST")
        private fun <T : Throwable> Throwable.rethrow(): Nothing = throw this as T
    }
}
