package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.Graph
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AppException
import com.garvolix.app.data.CreateAgreementRequest
import com.garvolix.app.data.DraftGateStore
import com.garvolix.app.data.DraftSessionStore
import com.garvolix.app.data.DraftSources
import com.garvolix.app.data.ListenSession
import com.garvolix.app.data.ReceiptEvidence
import com.garvolix.app.data.ReceiptRepository
import com.garvolix.app.data.SettlementEvidence
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part of AgreementDraftViewModel: the submit flow, which checks the draft's
// blockers and confirmations, then creates the agreement and saves its listening record.
// Members used here but declared in other parts:
//   fun dep01Enabled(): Boolean
//   fun signBlockers(): List<DraftBlocker>
//   fun receiptBlockers(): List<DraftBlocker>
//   fun settlementBlockers(): List<DraftBlocker>
//   fun canSignAfterDocumentConfirmations(): Boolean
//   private fun buildListeningRequest(s: AgreementDraftState, myPhone: String): ListeningSaveRequest?
class AgreementDraftViewModel(
    private val repo: AgreementRepository,
    private val gateStore: DraftGateStore,
    private val sessionStore: DraftSessionStore,
    private val initialMode: String,
    private val initialSpace: String,
    private val accountKey: String,
) : ViewModel() {

    private val _state = MutableStateFlow(AgreementDraftState())
    val state: StateFlow<AgreementDraftState> = _state
    private var sessionSuppressed = false

    /** 提交草稿：校验通过后异步创建约定（loading → 结果）。 */
    fun submit(requireComplete: Boolean, onCreated: (agreementId: String) -> Unit) {
        // This snapshot is used through the whole submit, including the coroutine, so edits made
        // after this point are not sent.
        val s = _state.value
        val isReceipt = s.docKind == "receipt"
        val isSettlement = s.docKind == "settlement_confirm"
        // The DEP-01 path applies only to ordinary sign documents. When it is on, the blocker
        // check and every confirmation check below are skipped.
        val dep01 = !isReceipt && !isSettlement && dep01Enabled()
        val blockers = if (isReceipt) receiptBlockers() else if (isSettlement) settlementBlockers() else signBlockers()
        if (!dep01 && requireComplete && blockers.isNotEmpty()) {
            _state.update { it.copy(errorMsg = "还有 ${blockers.size} 项没确认，补齐后才能签：${blockers.first().title}") }
            return
        }
        // 结算确认只能远程签署。
        if (isSettlement && s.signingMode != "remote") {
            _state.update { it.copy(errorMsg = "结算确认/押金退还本批只能远程完成（对方 H5 手机号验证并本人确认）。") }
            return
        }
        // Settlement is already forced to remote above, and remote receipts skip self-confirmation
        // entirely. Only remote sign documents and in-person drafts reach these checks.
        if (!dep01 && requireComplete && !isSettlement && !(isReceipt && s.signingMode == "remote")) {
            if (s.signingMode == "remote") {
                // 远程签署只要求发起人（记录人）本人先确认。
                val initiator = ListenSession.recorder(s.participants)
                // A missing recorder fails the same way as an unconfirmed one.
                if (initiator == null || !s.documentConfirmations.containsKey(initiator.id)) {
                    _state.update { it.copy(errorMsg = "远程签署前请先由发起人本人确认这份内容（无需代对方确认）。") }
                    return
                }
            } else if (!canSignAfterDocumentConfirmations()) {
                val missing = s.participants.filter { !s.documentConfirmations.containsKey(it.id) }
                _state.update { st ->
                    st.copy(
                        errorMsg = "签之前要每人本人确认；还差：${missing.joinToString("、") { it.name }}",
                    )
                }
                return
            }
        }
        val prep = prepareDraftSubmission(s, requireComplete, blockers)
        if (prep is DraftSubmitPrep.Error) {
            _state.update { it.copy(errorMsg = prep.message) }
            return
        }
        // Error returned above; the cast throws if prep is any other subtype.
        prep as DraftSubmitPrep.Ready
        val entryDate = if (isReceipt) {
            // For receipts the date comes from the first payment date, then occurredOn, then
            // today.
            ReceiptEvidence.firstPaymentDate(s.records) ?: s.occurredOn.ifBlank { ReceiptRepository.today() }
        } else {
            s.occurredOn.ifBlank { ReceiptRepository.today() }
        }
        // A blank method is sent as the pending placeholder and capped at 40 characters.
        val entryMethod = s.method.trim().ifBlank { "待确认" }
        val amendmentClauses = when {
            isReceipt -> ReceiptEvidence.draftClauses(s.records, s.participants, s.amountYuan, s.method.trim(), prep.signingMode)
            isSettlement -> SettlementEvidence.draftClauses(s.settlementKind, s.records, s.participants, s.amountYuan, s.method.trim())
            else -> DraftSources.toAiClauses(s.clauses)
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, errorMsg = null) }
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
                    counterpartyAlias = prep.counterparty,
                    counterpartyPhone = prep.counterpartyPhone,
                    signingMode = prep.signingMode,
                    clauses = amendmentClauses,
                ),
            )
            result.onSuccess { res ->
                val blockerItems = (blockers.map { "${it.title}：${it.detail}" } + prep.extraGateItems).distinct()
                if (blockerItems.isNotEmpty()) gateStore.saveBlockedItems(res.agreement.id, blockerItems)
                else gateStore.clear(res.agreement.id)
                // accountKey wins; otherwise the cached phone, or an empty string if none is
                // cached.
                val myPhone = accountKey.ifBlank { Graph.sessionStore.getCachedPhone().orEmpty() }
                val listeningReq = buildListeningRequest(s, myPhone)
                val syncMsg = if (listeningReq == null) {
                    "未提交服务端听链：请在「这份约定有谁？」为每位参与者填写本人 11 位手机号（不能与记录人重复）。未提交时不能做参与者本人 OTP 确认，也不生成 DEP-01 证明。"
                } else {
                    repo.saveAgreementListening(res.agreement.id, listeningReq).fold(
                        onSuccess = {
                            "听链已提交服务端：参与者可用本人手机号 OTP 登录后确认/改口自己的原话；未全部本人确认不能完成。"
                        },
                        onFailure = { e -> "听链提交失败（未生成 DEP-01 证明依据）：${(e as? AppException)?.message ?: "网络错误"}" },
                    )
                }
                if (s.listenStageUsed) gateStore.saveSyncBanner(res.agreement.id, syncMsg)
                // 提交成功后清掉草稿存档，并停止再写存档。
                sessionSuppressed = true
                sessionStore.clear(accountKey, initialMode, initialSpace)
                _state.update { it.copy(loading = false, listenSyncBanner = syncMsg) }
                onCreated(res.agreement.id)
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        loading = false,
                        errorMsg = (e as? AppException)?.message ?: "保存失败，请稍后重试",
                    )
                }
            }
        }
    }
}
