/*
 * Holds the screen state for one agreement, chosen by id, and turns each user action into
 * repository calls whose Result outcomes are folded into a single state flow. load reads the
 * detail first, then uses its space, docKind, status and contentHash to decide whether to also
 * read the listening chain, the counterparty link and the evidence. Actions set their own busy
 * flag, clear old messages, call the repository and often reload afterwards so the screen shows
 * server state. Concession edits are worked out from the current detail and sent as a complete
 * clause list, with a small JSON record of what was done. Failures show the AppException message
 * when there is one, otherwise a fixed fallback text.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AiClause
import com.garvolix.app.data.AiConcessionOption
import com.garvolix.app.data.AppException
import com.garvolix.app.data.EnterpriseLinkCreateRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Every public function launches its work in viewModelScope, so requests end when the ViewModel is
 * cleared, and results only reach the UI through state.
 */
class AgreementDetailViewModel(
    private val repo: AgreementRepository,
    private val id: String,
) : ViewModel() {
    /**
     * All writes go through update with copy, so concurrent coroutines replace whole snapshots and
     * each one changes only the fields it names.
     */
    private val _state = MutableStateFlow(AgreementDetailUiState())
    val state: StateFlow<AgreementDetailUiState> = _state.asStateFlow()

    fun load(showSpinner: Boolean = true) {
        viewModelScope.launch {
            _state.update {
                // The spinner shows only on a first load: load(true) with a detail already present
                // still gives loading = false, so a reload keeps the current content visible.
                it.copy(loading = showSpinner && it.detail == null, error = null)
            }
            // The follow-up reads below run one after another in this coroutine, and their
            // failures are ignored, so the previous values stay in state.
            repo.getAgreement(id).onSuccess { d ->
                _state.update { it.copy(loading = false, detail = d) }
                // The listening chain is requested only for agreements in the personal space.
                if (d.agreement.space == "personal") {
                    repo.getAgreementListening(id).onSuccess { l ->
                        _state.update { it.copy(listeningChain = l.listening) }
                    }
                }
                // The counterparty link is looked up only for personal agreements of the three
                // docKind values listed; any other kind leaves counterpartyLink unchanged.
                if (
                    d.agreement.space == "personal" &&
                    d.agreement.docKind in listOf("c2c_service", "c2c_lease", "c2c_sale")
                ) {
                    loadCounterpartyLink()
                }
                // Either condition is enough, so an agreement that is not yet completed but
                // already has a contentHash also fetches evidence.
                if (d.agreement.status == "completed" || d.agreement.contentHash != null) {
                    repo.evidence(id).onSuccess { ev ->
                        _state.update { it.copy(evidence = ev) }
                    }
                }
            }.onFailure { e ->
                _state.update { it.copy(loading = false, error = (e as? AppException)?.message ?: "加载详情失败") }
            }
        }
    }

    /**
     * A blank or whitespace-only phone is sent as null. On success the message shows the invite
     * code, or a dash when it is null, and load() then reloads.
     */
    fun invite(guestPhone: String) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, msg = null, error = null) }
            repo.createInvite(id, guestPhone.ifBlank { null }).onSuccess { inv ->
                _state.update {
                    it.copy(busy = false, msg = "邀请已生成！邀请码：${inv.inviteCode ?: "—"}")
                }
                load()
            }.onFailure { e ->
                _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "生成邀请失败") }
            }
        }
    }

    fun createInPersonInvite() {
        viewModelScope.launch {
            // This uses its own inPersonBusy flag instead of busy, so it does not block
            // or unblock the other actions.
            _state.update { it.copy(inPersonBusy = true, msg = null, error = null) }
            // The token stays in pendingInPersonToken until consumePendingInPersonToken clears it;
            // no reload follows here.
            repo.createInvite(id, null, "in_person").onSuccess { inv ->
                _state.update { it.copy(inPersonBusy = false, pendingInPersonToken = inv.token) }
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        inPersonBusy = false,
                        error = (e as? AppException)?.message ?: "生成当面确认失败，请检查网络后重试（不会被认为已完成）",
                    )
                }
            }
        }
    }

    /**
     * Until this runs, every collector of state keeps seeing the same token.
     */
    fun consumePendingInPersonToken() {
        _state.update { it.copy(pendingInPersonToken = null) }
    }

    fun createRemoteInvite() {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, msg = null, error = null) }
            // Unlike createInPersonInvite, this uses the shared busy flag, stores the returned url
            // and reloads without a spinner.
            repo.createInvite(id, null, "remote").onSuccess { inv ->
                _state.update {
                    it.copy(
                        busy = false,
                        remoteInviteUrl = inv.url,
                        msg = "远程邀请已生成（7 天内有效）：请让对方本人用手机号 OTP 在 H5 确认。",
                    )
                }
                load(false)
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        busy = false,
                        error = (e as? AppException)?.message ?: "生成远程邀请失败，请检查网络后重试（不会被认为已完成）",
                    )
                }
            }
        }
    }

    /**
     * Same as load(false): it reloads silently and never sets loading while a detail exists.
     */
    fun refresh() = load(false)

    fun loadProof() {
        viewModelScope.launch {
            // Proof loading uses its own proofBusy and proofError fields, so it leaves busy, msg
            // and error untouched.
            _state.update { it.copy(proofBusy = true, proofError = null) }
            repo.proofJson(id).onSuccess { j ->
                _state.update { it.copy(proofBusy = false, proofJson = j) }
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        proofBusy = false,
                        proofError = (e as? AppException)?.message
                            ?: "证明包未就绪（只有服务端 completed+evidence 后才可查看）",
                    )
                }
            }
        }
    }

    /**
     * Clears both the result and the error, so neither proof view stays open.
     */
    fun dismissProof() = _state.update { it.copy(proofJson = null, proofError = null) }

    /**
     * Only the first link returned is kept. No busy flag is set, and a failure keeps whatever link
     * was stored before.
     */
    fun loadCounterpartyLink() {
        viewModelScope.launch {
            repo.listEnterpriseCounterpartyLinks(id).onSuccess { res ->
                _state.update { it.copy(counterpartyLink = res.items.firstOrNull()) }
            }
        }
    }

    fun requestCounterpartyLink(raw: String) {
        val clean = raw.trim()
        // Blank input is rejected before launching, so busy is never set for it.
        if (clean.isBlank()) {
            _state.update { it.copy(error = "请填写对方企业名称或统一社会信用代码") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, msg = null, error = null) }
            // Long input containing Latin letters is sent as a credit code, otherwise as an
            // enterprise name (a Chinese name of 15 characters or more stays a name).
            val looksLikeUscc = clean.length >= 15 && clean.any { it in 'A'..'Z' || it in 'a'..'z' }
            // Exactly one of the two fields is non-null: for example, a 15-character input with at
            // least one Latin letter goes as counterpartyUscc, while a 14-character one goes as
            // counterpartyName.
            repo.createEnterpriseCounterpartyLink(
                EnterpriseLinkCreateRequest(
                    agreementId = id,
                    counterpartyUscc = clean.takeIf { looksLikeUscc },
                    counterpartyName = clean.takeUnless { looksLikeUscc },
                ),
            ).onSuccess {
                _state.update { current ->
                    current.copy(
                        busy = false,
                        msg = "已提交企业关联请求；等待对方企业确认并指定授权签署人",
                    )
                }
                // Only the link list is refetched, not the whole detail.
                loadCounterpartyLink()
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        busy = false,
                        error = (e as? AppException)?.message ?: "提交企业关联请求失败",
                    )
                }
            }
        }
    }

    /**
     * signatureData is passed to the repository as given, null included; on success the full
     * load() runs again.
     */
    fun confirmSelf(signatureData: String?) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, msg = null, error = null) }
            repo.confirm(id, signatureData).onSuccess {
                _state.update { it.copy(busy = false, msg = "本人确认已记录；对方本人确认后由服务端生成证明。") }
                load()
            }.onFailure { e ->
                _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "签署失败") }
            }
        }
    }

    /**
     * action is forwarded as a raw string without being checked here; the server decides what it
     * means.
     */
    fun advanceEnterprise(action: String, signatureData: String? = null) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, msg = null, error = null) }
            repo.enterpriseAdvance(id, action, signatureData).onSuccess {
                _state.update { it.copy(busy = false, msg = "企业流程已推进") }
                load()
            }.onFailure { e ->
                _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "推进失败") }
            }
        }
    }

    fun withdraw() {
        viewModelScope.launch {
            // Only error is cleared up front, so an earlier msg stays visible until success
            // replaces it.
            _state.update { it.copy(busy = true, error = null) }
            repo.withdraw(id).onSuccess {
                _state.update { it.copy(busy = false, msg = "文书已撤回") }
                load()
            }.onFailure { e ->
                _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "撤回失败") }
            }
        }
    }

    fun generateConcessions(
        clauseId: String,
        clauseTitle: String,
        clauseText: String,
        demandNote: String,
        viewParty: String,
        amountCents: Long?,
    ) {
        // The clause text is trimmed and capped at 1,000 characters, the note is appended, and the
        // whole is capped again. A 1,000-character clause therefore loses the note entirely.
        val text = buildString {
            append(clauseText.trim().take(1_000))
            if (demandNote.isNotBlank()) append("\n补充诉求：").append(demandNote.trim())
        }.take(1_000)
        viewModelScope.launch {
            // Setting the target clause and clearing the old result first ties any later result or
            // error to this clause.
            _state.update {
                it.copy(
                    concessionTargetClauseId = clauseId,
                    concessionBusy = true,
                    concessionError = null,
                    concessionResult = null,
                )
            }
            // The title is capped at 80 characters, and blank values fall back to fixed defaults.
            // amountCents is clamped to 0..50,000,000, so -5 becomes 0 and 60,000,000 becomes
            // 50,000,000, while null stays null.
            repo.aiConcessions(
                clauseTitle = clauseTitle.trim().take(80).ifBlank { "协议条款" },
                clauseText = text.ifBlank { "请提供可谈条件让步建议" },
                viewParty = viewParty,
                amountCents = amountCents?.coerceIn(0, 50_000_000),
            ).onSuccess { result ->
                _state.update {
                    it.copy(
                        concessionBusy = false,
                        concessionResult = result,
                        concessionTargetClauseId = clauseId,
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        concessionBusy = false,
                        concessionError = (error as? AppException)?.message ?: "生成让步方案失败，请稍后重试",
                    )
                }
            }
        }
    }

    /**
     * Without a loaded detail this does nothing. If the agreement has no clauses, one clause
     * carrying the given clauseId is built from the reason, or from the title when the reason is
     * blank, so the mapping below still finds its target.
     */
    fun applyConcession(clauseId: String, option: AiConcessionOption) {
        val current = _state.value.detail ?: return
        val oldClauses = current.agreement.clauses.ifEmpty {
            listOf(
                AiClause(
                    clauseId,
                    "核心约定",
                    current.agreement.reason.ifBlank { current.agreement.title },
                    "user",
                    false,
                ),
            )
        }
        // Only the matching clause changes, and it is marked unconfirmed. originalContent keeps
        // its first value: content A, then concession X, stores A; a later concession Y still
        // stores A, so undo returns to A.
        val newClauses = oldClauses.map { clause ->
            if (clause.id != clauseId) clause else {
                clause.copy(
                    content = option.proposedText,
                    source = "concession",
                    confirmed = false,
                    concessionLabel = option.title,
                    originalContent = clause.originalContent ?: clause.content,
                )
            }
        }
        // The record describes the chosen option alongside the full clause list sent to
        // updateClauses.
        val record = buildJsonObject {
            put("action", "apply")
            put("clauseId", clauseId)
            put("optionId", option.optionId)
            put("label", option.label)
            put("title", option.title)
            put("typeCode", option.typeCode)
            put("concessionParty", option.concessionParty)
            put("beneficiary", option.beneficiary)
            put("costBearer", option.costBearer)
            put("materialChange", option.materialChange)
        }
        // newClauses and current are taken from the state snapshot before launching. concessionBusy
        // doubles as the busy flag for this request.
        viewModelScope.launch {
            _state.update { it.copy(concessionBusy = true, concessionError = null, msg = null) }
            // The returned agreement is merged into the snapshot taken before launching, and
            // load(false) then refreshes the other fields.
            repo.updateClauses(id, newClauses, record).onSuccess { response ->
                _state.update {
                    it.copy(
                        concessionBusy = false,
                        detail = current.copy(agreement = response.agreement),
                        msg = "已选用让步方案「${option.title}」并更新条款；请双方重新核对确认。",
                    )
                }
                load(false)
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        concessionBusy = false,
                        concessionError = (error as? AppException)?.message ?: "应用让步方案失败",
                    )
                }
            }
        }
    }

    /**
     * Returns without any request when there is no detail, no clause with this id, or no
     * originalContent, meaning no concession was applied.
     */
    fun undoConcession(clauseId: String) {
        val current = _state.value.detail ?: return
        val clause = current.agreement.clauses.firstOrNull { it.id == clauseId } ?: return
        val original = clause.originalContent ?: return
        // The restored clause gets source "ai" whatever its source was before the concession, and
        // it must be confirmed again.
        val newClauses = current.agreement.clauses.map {
            if (it.id == clauseId) {
                it.copy(
                    content = original,
                    source = "ai",
                    confirmed = false,
                    concessionLabel = null,
                    originalContent = null,
                )
            } else it
        }
        // The undo record carries only the action and clauseId; the option details are not
        // repeated.
        val record = buildJsonObject {
            put("action", "undo")
            put("clauseId", clauseId)
        }
        viewModelScope.launch {
            _state.update { it.copy(concessionBusy = true, concessionError = null, msg = null) }
            repo.updateClauses(id, newClauses, record).onSuccess { response ->
                _state.update {
                    it.copy(
                        concessionBusy = false,
                        detail = current.copy(agreement = response.agreement),
                        msg = "已撤销让步方案并恢复原条款内容。",
                    )
                }
                load(false)
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        concessionBusy = false,
                        concessionError = (error as? AppException)?.message ?: "撤销恢复原条款失败",
                    )
                }
            }
        }
    }
}
