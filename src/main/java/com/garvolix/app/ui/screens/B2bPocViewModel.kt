/*
 * Holds the screen state for issuing and acting on POC confirmation records between two
 * enterprises. The state is one immutable B2bPocState in a StateFlow, and every method replaces it
 * through update. load fetches our own enterprise and the record list for the current scope.
 * openDetail and closeDetail move between the list and one selected record, while openCreate,
 * searchCounterparty, selectCounterparty and createRecord build a new record. accept, confirm and
 * decline act on the selected record and pass their successes through applyRecord, which merges
 * the returned record and then reloads the list. Async replies check the current scope or
 * selection before writing, so a late reply does not overwrite newer state.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AppException
import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.data.B2bPocRepository
import com.garvolix.app.data.EnterpriseLookupItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.math.RoundingMode

class B2bPocViewModel(
    private val repo: B2bPocRepository,
    private val agreementRepo: AgreementRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(B2bPocState())
    val state: StateFlow<B2bPocState> = _state.asStateFlow()

    /**
     * Lets the UI apply any field edit, such as typing into cpQuery, through the same atomic
     * update as the rest of the class.
     */
    fun set(block: B2bPocState.() -> B2bPocState) { _state.update(block) }

    fun load() {
        viewModelScope.launch {
            // The spinner shows only when nothing is on screen yet (empty list and no open
            // detail), so a reload over existing data stays silent.
            _state.update { it.copy(loading = it.items.isEmpty() && it.selected == null, loadError = null) }
            // 我方企业信息与 POC 列表
            val meRes = agreementRepo.enterpriseMe()
            // The scope is captured before the list call. If switchScope changes it meanwhile,
            // sameScope is false below, and the stale list, its error and the loading flag are
            // left to switchScope's own request.
            val scope = _state.value.scope
            val listRes = repo.list(scope)
            _state.update { s ->
                val sameScope = s.scope == scope
                // Maps enterprise ids to company names. Entries are only ever added in this class,
                // here and in selectCounterparty, never removed.
                var known = s.knownEnterpriseNames
                meRes.getOrNull()?.enterprise?.let { e ->
                    val id = e.id
                    // Our own enterprise is added only when its id is non-blank; a failed or empty
                    // lookup leaves the map unchanged.
                    if (!id.isNullOrBlank()) known = known + (id to e.companyName)
                }
                s.copy(
                    loading = if (sameScope) false else s.loading,
                    me = meRes.getOrNull(),
                    meError = meRes.exceptionOrNull()?.let { (it as? AppException)?.message ?: "企业信息加载失败" },
                    items = if (sameScope) listRes.getOrNull()?.items ?: s.items else s.items,
                    loadError = if (sameScope) listRes.exceptionOrNull()?.let { (it as? AppException)?.message ?: "POC 记录加载失败" } else s.loadError,
                    knownEnterpriseNames = known,
                )
            }
        }
    }

    private fun refreshList() {
        viewModelScope.launch {
            // Failures are ignored here, so a failed background refresh keeps the current list and
            // any existing error.
            repo.list(_state.value.scope).onSuccess { r -> _state.update { it.copy(items = r.items, loadError = null) } }
        }
    }

    fun switchScope(scope: String) {
        // Re-selecting the active scope does nothing, not even a reload.
        if (scope == _state.value.scope) return
        _state.update { it.copy(scope = scope, loading = true, loadError = null) }
        viewModelScope.launch {
            repo.list(scope)
                .onSuccess { r -> _state.update { it.copy(loading = false, items = r.items, loadError = null) } }
                .onFailure { e -> _state.update { it.copy(loading = false, loadError = (e as? AppException)?.message ?: "POC 记录加载失败") } }
        }
    }

    fun openDetail(rec: B2bPocRecordView) {
        _state.update {
            // Opening a record resets the confirm and decline inputs, so nothing typed for a
            // previous record carries over.
            it.copy(detailLoading = true, selected = rec, detailError = null, error = null, message = null,
                acknowledge = false, confirmNote = "", showDecline = false, declineReason = "")
        }
        viewModelScope.launch {
            repo.get(rec.id)
                .onSuccess { r -> _state.update { s ->
                    val current = s.selected?.id == rec.id
                    s.copy(detailLoading = if (current || s.selected == null) false else s.detailLoading,
                        selected = if (current) r.record else s.selected,
                        items = s.items.map { if (it.id == r.record.id) r.record else it }) } }
                .onFailure { e -> _state.update {
                    // The error is shown only while this record is still the open one.
                    if (it.selected?.id == rec.id) it.copy(detailLoading = false, detailError = (e as? AppException)?.message ?: "POC 详情加载失败")
                    else it.copy(detailLoading = if (it.selected == null) false else it.detailLoading) } }
        }
    }

    fun closeDetail() {
        _state.update { it.copy(selected = null, detailError = null, error = null) }
        // Reloading on close makes status changes from the detail view appear in the list.
        refreshList()
    }

    /**
     * Retrying goes through openDetail, so it also clears the form inputs.
     */
    fun retryDetail() { _state.value.selected?.let { openDetail(it) } }

    // ---------------- 发起 ----------------
    fun openCreate() {
        // When canIssue rejects the current state, the refusal is shown as loadError on the list
        // and the create form stays closed.
        if (!canIssue(_state.value)) {
            _state.update { it.copy(loadError = "仅企业管理员/授权签署人且企业认证可用时可发起 POC 确认记录") }
            return
        }
        // Opening the form clears every field from any earlier attempt.
        _state.update { it.copy(creating = true, cpQuery = "", cpResults = emptyList(), cpSelected = null, cpSearching = false,
            amountYuan = "", servicePeriod = "", serviceItemsText = "", loadError = null, error = null, message = null) }
    }

    fun closeCreate() { _state.update { it.copy(creating = false, error = null) } }

    /** 查询对方企业：先按 USCC 精确查询，无结果时再按名称模糊查询。 */
    fun searchCounterparty() {
        val q = _state.value.cpQuery.trim()
        if (q.isBlank()) {
            _state.update { it.copy(error = "请输入对方企业名称（模糊）或统一社会信用代码 USCC（精确）") }
            return
        }
        viewModelScope.launch {
            // Old results are cleared first so they never show beside a new query.
            _state.update { it.copy(cpSearching = true, error = null, cpResults = emptyList()) }
            var res = agreementRepo.lookupEnterprise(uscc = q)
            // The fallback also runs when the USCC lookup failed, because getOrNull then yields
            // null; in that case only the name lookup's outcome is shown.
            if (res.getOrNull()?.items.isNullOrEmpty()) res = agreementRepo.lookupEnterprise(name = q)
            res.onSuccess { r ->
                _state.update { it.copy(cpSearching = false, cpResults = r.items,
                    error = if (r.items.isEmpty()) "未找到对方企业：请确认名称/USCC（仅可查询已登记企业）" else null) }
            }.onFailure { e ->
                _state.update { it.copy(cpSearching = false, error = (e as? AppException)?.message ?: "企业查询失败") }
            }
        }
    }

    fun selectCounterparty(item: EnterpriseLookupItem) {
        _state.update { s ->
            s.copy(cpSelected = item, cpResults = emptyList(), error = null,
                knownEnterpriseNames = s.knownEnterpriseNames + (item.id to item.companyName))
        }
    }

    /** 填入演示用的业务事实（金额、服务期限、服务项）。 */
    fun fillDemoFacts() {
        // Fixed sample values overwrite whatever the user typed in these three fields.
        _state.update { it.copy(amountYuan = "18000", servicePeriod = "2026-12-01~2027-11-30",
            serviceItemsText = "在线客服外包（工作日 9:00-18:00）\nSLA：首次响应≤2分钟、满意度≥90%\n月度考核后结算") }
    }

    fun createRecord() {
        val s = _state.value
        val target = s.cpSelected
        if (target == null) {
            _state.update { it.copy(error = "请先查询并选择对方企业") }
            return
        }
        // 对方企业必须有可用的 ID
        if (target.id.isBlank()) {
            _state.update { it.copy(error = "对方企业 ID 不可用，请重新查询") }
            return
        }
        // A blank amount is sent as null. Otherwise yuan are converted to fen with half-up
        // rounding: "12.345" gives 1234.5 and then 1235, while "-1" or "abc" is rejected.
        val amountFen: Long? = if (s.amountYuan.isBlank()) {
            null
        } else {
            val yuan = s.amountYuan.trim().toBigDecimalOrNull()
            if (yuan == null || yuan < BigDecimal.ZERO) {
                _state.update { it.copy(error = "金额格式不正确：请填写不小于 0 的元金额（可含小数）") }
                return
            }
            yuan.multiply(BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).toLong()
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            // Uses the snapshot taken before launch. A blank period is sent as null, and every
            // line of the items text, empty ones included, becomes one entry.
            repo.create(target.id, amountFen, s.servicePeriod.ifBlank { null }, s.serviceItemsText.lines())
                .onSuccess { r ->
                    _state.update { it.copy(busy = false, creating = false, detailLoading = false, detailError = null, selected = r.record,
                        items = listOf(r.record) + it.items.filterNot { x -> x.id == r.record.id },
                        message = "POC 确认记录已发起（邀请已发送；非合同；未盖章/电子签未核验）") }
                    refreshList()
                }
                .onFailure { e -> _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "发起失败") } }
        }
    }

    private fun applyRecord(rec: B2bPocRecordView, msg: String) {
        _state.update { s ->
            val merged = if (s.items.any { it.id == rec.id }) s.items.map { if (it.id == rec.id) rec else it } else listOf(rec) + s.items
            s.copy(busy = false, selected = rec, items = merged, error = null, message = msg,
                acknowledge = false, confirmNote = "", showDecline = false, declineReason = "")
        }
        refreshList()
    }

    /** 接受所选记录的邀请 */
    fun accept() {
        // Without an open record this is a no-op.
        val id = _state.value.selected?.id ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.accept(id)
                .onSuccess { r -> applyRecord(r.record, "已接受邀请（企业操作）。下一步由双方授权签署人本人在各自登录会话确认；管理员/记录人/他方不可代确认。") }
                .onFailure { e -> _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "接受失败") } }
        }
    }

    /** 勾选已阅读 POC 事实后本人确认 */
    fun confirm() {
        val s = _state.value
        val id = s.selected?.id ?: return
        // The acknowledge box must be ticked first; the note may be empty.
        if (!s.acknowledge) {
            _state.update { it.copy(error = "请先勾选「已阅读模板版本/重点项/金额/期限等 POC 事实」再本人确认") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.confirm(id, true, s.confirmNote)
                .onSuccess { r ->
                    val msg = if (r.record.status == "confirmed") {
                        r.record.completion?.text ?: "双企业确认记录已生成（非合同；未盖章/电子签未核验）"
                    } else "本人确认已记录（单方；非合同）。待对方企业授权签署人本人确认。"
                    applyRecord(r.record, msg)
                }
                .onFailure { e -> _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "本人确认失败") } }
        }
    }

    /** 拒绝并记录理由（1–300 字） */
    fun decline() {
        val s = _state.value
        val id = s.selected?.id ?: return
        // The reason is trimmed before both checks, and the 300 limit counts Kotlin string length,
        // so exactly 300 passes and 301 is rejected.
        val reason = s.declineReason.trim()
        if (reason.isBlank()) {
            _state.update { it.copy(error = "请填写拒绝理由（1–300 字）") }
            return
        }
        if (reason.length > 300) {
            _state.update { it.copy(error = "拒绝理由过长（最多 300 字，当前 ${reason.length} 字）") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.decline(id, reason)
                .onSuccess { r -> applyRecord(r.record, "已拒绝确认并记录理由（终态，不可再确认/接受/拒绝）。如需重新记录，请重新发起新的 POC 记录。") }
                .onFailure { e -> _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "拒绝失败") } }
        }
    }
}
