package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AppException
import com.garvolix.app.data.EnterpriseRequestCreateRequest
import com.garvolix.app.data.EnterpriseRequestView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.roundToLong

class EnterpriseRequestsViewModel(private val repo: AgreementRepository) : ViewModel() {
    private val _state = MutableStateFlow(EnterpriseRequestsState())
    val state: StateFlow<EnterpriseRequestsState> = _state.asStateFlow()

    // silent=true 时不触发全局 loading 态
    fun load(silent: Boolean = false) {
        // The silent flag only decides whether the global loading flag is raised; errors are
        // cleared either way.
        viewModelScope.launch {
            _state.update {
                if (silent) it.copy(mineError = null, todoError = null, error = null)
                else it.copy(loading = true, mineError = null, todoError = null, error = null)
            }
            // The two lists are fetched one after the other, and each keeps its own error, so one
            // list can still show when the other fails.
            val mineRes = repo.listEnterpriseRequests("mine")
            val todoRes = repo.listEnterpriseRequests("todo")
            // Prefers the exception's message and falls back to fixed text when it has none.
            val mineError = mineRes.exceptionOrNull()?.let { e -> (e as? AppException)?.message ?: e.message ?: "我的申请加载失败" }
            val todoError = todoRes.exceptionOrNull()?.let { e -> (e as? AppException)?.message ?: e.message ?: "待审批列表加载失败" }
            _state.update {
                // A failed fetch keeps the previous list, so an error does not blank the screen.
                val mine = mineRes.getOrNull()?.items ?: if (mineRes.isFailure) it.mine else emptyList()
                val todo = todoRes.getOrNull()?.items ?: if (todoRes.isFailure) it.todo else emptyList()
                // 用刷新后的数据替换当前选中项，找不到时保留原对象
                val refreshed = it.selected?.let { sel -> (mine + todo).find { r -> r.id == sel.id } ?: sel }
                it.copy(
                    loading = false,
                    mine = mine,
                    todo = todo,
                    mineError = mineError,
                    todoError = todoError,
                    selected = refreshed,
                )
            }
        }
    }
    /**
     * Lets the UI apply any state transformation through update, so it is not lost to a concurrent
     * write.
     */
    fun set(block: EnterpriseRequestsState.() -> EnterpriseRequestsState) = _state.update(block)
    fun addRecord() {
        // Blank input is ignored, and text is stored trimmed.
        val text = _state.value.input.trim(); if (text.isBlank()) return
        // When the other party is chosen, its trimmed name is used, falling back to the label
        // itself if it is blank; otherwise the speaker is "我".
        val speaker = if (_state.value.speaker == "相对方") _state.value.counterpart.trim().ifBlank { "相对方" } else "我"
        // Adding a segment resets organizing, so startOrganize must run again and all segments
        // must be reconfirmed.
        _state.update { it.copy(formError = null, input = "", records = it.records + RequestRecord(speaker, text), organizing = false) }
    }
    /**
     * An out-of-range index leaves the list unchanged.
     */
    fun confirmRecord(index: Int) = _state.update { it.copy(formError = null, records = it.records.mapIndexed { idx, r -> if (idx == index) r.copy(confirmed = true) else r }) }
    fun startOrganize() {
        val s = _state.value
        // An empty list or any unconfirmed segment blocks organizing.
        if (s.records.isEmpty() || s.records.any { !it.confirmed }) {
            _state.update { it.copy(formError = "请先逐段确认所有原话") }
            return
        }
        // Unknown types fall through to the seal-use title.
        val defaultTitle = when (s.appType) {
            "purchase_payment" -> "采购付款申请"
            "reimbursement" -> "报销申请"
            "leave" -> "请假申请"
            else -> "用印申请"
        }
        // A title the user already typed is kept.
        _state.update { it.copy(title = it.title.ifBlank { defaultTitle }, organizing = true, titleEdited = false, formError = null) }
    }
    /**
     * Yuan becomes cents by rounding. For example, 19.99 * 100 gives 1998.9999999999998, which
     * rounds to 1999. The parsing calls throw on malformed text, and submit reaches this only
     * after validateEnterpriseRequestForm returns no error.
     */
    private fun fieldsJson(s: EnterpriseRequestsState): JsonObject = buildJsonObject {
        when (s.appType) {
            "purchase_payment" -> { put("amountCents", (s.amountYuan.trim().toDouble() * 100).roundToLong()); put("poNumber", s.poNumber.trim()); put("paymentTermDays", s.termDays.trim().toInt()) }
            "reimbursement" -> { put("amountCents", (s.amountYuan.trim().toDouble() * 100).roundToLong()); put("detail", s.detail.trim()) }
            "leave" -> { put("days", s.days.trim().toInt()); put("startDate", s.startDate.trim()); put("endDate", s.endDate.trim()) }
            else -> { put("documentCount", s.docCount.trim().toInt()); put("fileType", s.fileType.trim()); put("sealType", s.sealType.trim()) }
        }
        // Each record becomes speaker, a full-width colon and the text, one per line.
        put("sourceRecords", s.records.joinToString("\n") { it.speaker + "：" + it.text })
        put("attachments", "未上传/未核验")
    }
    fun submit(pending: Boolean) {
        val s = _state.value
        // A validation error is shown and nothing is sent.
        validateEnterpriseRequestForm(s)?.let { error ->
            _state.update { it.copy(formError = error) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, formError = null, error = null, message = null) }
            // Sends the snapshot s taken before launch, so edits made while busy are not included.
            // pending picks the status "pending" or "draft".
            repo.createEnterpriseRequest(EnterpriseRequestCreateRequest(s.appType, s.title.trim(), fieldsJson(s), if (pending) "pending" else "draft"))
                .onSuccess {
                    // On success, clears the whole form and switches to the mine tab, then reloads
                    // with the loading flag raised.
                    _state.update { it.copy(busy = false, tab = "mine", formError = null, message = if (pending) "申请已提交，等待企业审批人处理" else "申请草稿已保存", records = emptyList(), organizing = false, titleEdited = false, input = "", title = "", counterpart = "", docCount = "", fileType = "", sealType = "", amountYuan = "", poNumber = "", termDays = "", detail = "", days = "", startDate = "", endDate = "") }
                    load()
                }
                .onFailure { err -> _state.update { it.copy(busy = false, formError = (err as? AppException)?.message ?: "提交失败") } }
        }
    }
    /**
     * Selecting clears any previous decision note and error.
     */
    fun select(req: EnterpriseRequestView) = _state.update { it.copy(selected = req, decideNote = "", error = null) }
    fun closeDetail() = _state.update { it.copy(selected = null, decideNote = "", error = null) }
    fun decide(decision: String) {
        // With no selection, nothing happens.
        val req = _state.value.selected ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            // A blank note is sent as null.
            val note = _state.value.decideNote.trim().takeIf { it.isNotBlank() }
            repo.decideEnterpriseRequest(req.id, decision, note)
                .onSuccess { res -> _state.update { it.copy(busy = false, message = "审批结果已记录", selected = res.request) }; load() }
                .onFailure { err -> _state.update { it.copy(busy = false, error = (err as? AppException)?.message ?: "审批失败") } }
        }
    }
    fun submitDraft() {
        val req = _state.value.selected ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            repo.submitEnterpriseRequest(req.id)
                .onSuccess { _state.update { it.copy(busy = false, message = "草稿已提交审批", selected = null) }; load() }
                .onFailure { err -> _state.update { it.copy(busy = false, error = (err as? AppException)?.message ?: "提交失败") } }
        }
    }
    fun withdraw() {
        val req = _state.value.selected ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            // Follows the same busy, call and reload pattern as submitDraft.
            repo.withdrawEnterpriseRequest(req.id)
                .onSuccess { _state.update { it.copy(busy = false, message = "已撤回", selected = null) }; load() }
                .onFailure { err -> _state.update { it.copy(busy = false, error = (err as? AppException)?.message ?: "撤回失败") } }
        }
    }
}
