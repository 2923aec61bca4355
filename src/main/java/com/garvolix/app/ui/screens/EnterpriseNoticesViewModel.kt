/*
 * Drives an enterprise notice screen in one of two modes fixed at construction: sender mode lists
 * sent notices and composes new ones, while recipient mode lists the inbox and acknowledges or
 * objects to a selected notice. All screen state lives in one MutableStateFlow, exposed read-only,
 * and every action changes it through update with copy. Composing must follow a fixed order:
 * addRecord collects quoted records, confirmRecord marks each one, startOrganize needs all of them
 * confirmed, and send then checks the title, phone and repeat signature. Each successful send,
 * acknowledgement or objection triggers a non-silent reload of the list.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AppException
import com.garvolix.app.data.EnterpriseNoticeCreateRequest
import com.garvolix.app.data.EnterpriseNoticeView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class EnterpriseNoticesViewModel(
    private val repo: AgreementRepository,
    private val senderMode: Boolean
) : ViewModel() {
    private val _state = MutableStateFlow(EnterpriseNoticesState())
    val state: StateFlow<EnterpriseNoticesState> = _state.asStateFlow()
    /**
     * Set after the first repository reply, whether it succeeded or failed, so refreshOnResume
     * shows the loading state only until one load has finished.
     */
    private var loadedOnce = false

    fun refreshOnResume() = load(silent = loadedOnce)
    fun load(silent: Boolean = false) {
        viewModelScope.launch {
            _state.update {
                // A silent refresh leaves the loading flag and current items alone and only clears
                // the old error.
                if (silent) {
                    it.copy(
                        loadError = null
                    )
                } else {
                    it.copy(
                        loading = true,
                        loadError = null
                    )
                }
            }
            val result = if (senderMode) repo.listSentEnterpriseNotices() else repo.listEnterpriseNoticeInbox()
            loadedOnce = true
            // On success the selected notice is swapped for the fresh item with the same id, or
            // kept unchanged if it is no longer listed; on failure the old items stay and the
            // error shows the AppException message or a fallback text.
            result
                .onSuccess { r -> _state.update { cur ->
                    cur.copy(
                        loading = false,
                        items = r.items,
                        loadError = null,
                        selected = cur.selected?.let { old -> r.items.find { it.id == old.id } ?: old }
                    ) } }
                .onFailure { e -> _state.update { it.copy(loading = false, loadError = (e as? AppException)?.message ?: "通知加载失败") } }
        }
    }

    /**
     * Applies any caller-supplied transformation to the state atomically, through the same update
     * path the other actions use.
     */
    fun set(block: EnterpriseNoticesState.() -> EnterpriseNoticesState) { _state.update(block) }
    fun addRecord() {
        // Blank or whitespace-only input is ignored, and the input field is cleared only when a
        // record is added.
        val t = _state.value.input.trim(); if (t.isBlank()) return
        // When the counterpart label is chosen, the trimmed counterpart name is used, falling back
        // to the label itself if blank; any other choice records the first-person label.
        val speaker = if (_state.value.speaker == "相对方") _state.value.counterpart.trim().ifBlank { "相对方" } else "我"
        _state.update { it.copy(records = it.records + NoticeRecord(speaker, t), input = "") }
    }

    /**
     * An index outside the list matches no record, so nothing changes and no error is shown.
     */
    fun confirmRecord(index: Int) {
        _state.update { s ->
            s.copy(records = s.records.mapIndexed { i, r -> if (i == index) r.copy(confirmed = true) else r })
        }
    }

    fun startOrganize() {
        val s = _state.value
        // An empty record list counts as unconfirmed, so organizing needs at least one record.
        val allConfirmed = s.records.isNotEmpty() && s.records.all { it.confirmed }
        if (!allConfirmed) { _state.update { it.copy(error = "请先逐段确认所有原话") }; return }
        val defaultTitle = when (s.noticeType) {
            "handover" -> "交房通知"; "settlement" -> "结算单通知"; "price_change" -> "价格调整通知"; "offer" -> "Offer 录用通知"; else -> "交房通知" }
        // The default title fills only a blank title, and titleEdited is reset to false, so send
        // refuses until titleEdited is set true again.
        _state.update { it.copy(organizing = true, titleEdited = false, title = it.title.ifBlank { defaultTitle }, error = null) }
    }

    // Amounts are entered in yuan and sent as cents; any unknown type is treated as a handover notice.
    private fun fieldsJson(s: EnterpriseNoticesState): JsonObject = buildJsonObject {
        // Unparseable numbers become 0; a price of "12.5" becomes 12.5 * 100 = 1250 cents after
        // Math.round.
        when (s.noticeType) {
            "settlement" -> { put("amountCents", Math.round((s.f1.trim().toDoubleOrNull() ?: 0.0) * 100)); put("paymentTermDays", s.f2.trim().toIntOrNull() ?: 0) }
            "price_change" -> { put("oldPriceCents", Math.round((s.f1.trim().toDoubleOrNull() ?: 0.0) * 100)); put("newPriceCents", Math.round((s.f2.trim().toDoubleOrNull() ?: 0.0) * 100)); put("effectiveDate", s.f3.trim()) }
            "offer" -> { put("position", s.f1.trim()); put("onboardDate", s.f2.trim()); put("monthlySalaryCents", Math.round((s.f3.trim().toDoubleOrNull() ?: 0.0) * 100)); put("probationMonths", s.f4.trim().toIntOrNull() ?: 0) }
            else -> { put("handoverDate", s.f1.trim()); put("address", s.f2.trim()) }
        }
        // Note, source records and attachments are added for every notice type; records are joined
        // one per line as speaker, full-width colon, text.
        put("note", s.note.trim())
        put("sourceRecords", s.records.joinToString("\n") { "${it.speaker}：${it.text}" })
        put("attachments", "未上传/未核验")
    }

    fun send() {
        val s = _state.value
        if (!s.organizing) { _state.update { it.copy(error = "请先完成听原话并整理通知单") }; return }
        if (s.title.isBlank()) { _state.update { it.copy(error = "标题为空：请核对原话后填写，不能用空标题发送") }; return }
        if (!s.titleEdited) { _state.update { it.copy(error = "标题仍是系统默认：请先核对/修改标题，确认是你的内容再发送") }; return }
        // The trimmed phone must be exactly 11 digits starting with 1, for example 13800000000.
        if (!s.recipientPhone.trim().matches(Regex("^1\\d{10}$"))) { _state.update { it.copy(error = "接收人手机号需为 11 位，请核对后再发送") }; return }
        // Refuse to resend a notice identical to the last one sent.
        val signature = buildNoticeSignature(s)
        // lastSentSignature changes only after a successful send, so a failed attempt can be
        // retried unchanged.
        if (signature == s.lastSentSignature) { _state.update { it.copy(error = "相同通知已发送过：请修改内容/接收人，或刷新列表确认，不要重复发送") }; return }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            // Uses the snapshot s taken before launch, so edits made while the request runs are
            // not sent.
            repo.createEnterpriseNotice(EnterpriseNoticeCreateRequest(s.noticeType, s.title.trim(), s.recipientPhone.trim(), s.recipientName.trim(), fieldsJson(s), "sent"))
                .onSuccess { _state.update { it.copy(busy = false, message = "通知已发送（送达个人收件箱）", records = emptyList(), input = "", organizing = false, lastSentSignature = signature) }; load(silent = false) }
                .onFailure { e -> _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "发送失败") } }
        }
    }

    fun select(n: EnterpriseNoticeView) = _state.update { it.copy(selected = n, error = null) }
    fun ack() {
        // Without a selection this does nothing; on success the returned notice replaces the
        // selection before the list reloads.
        val n = _state.value.selected ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            repo.ackEnterpriseNotice(n.id)
                .onSuccess { r -> _state.update { it.copy(busy = false, message = "已确认收到（仅知悉，不等于同意）", selected = r.notice) }; load(silent = false) }
                .onFailure { e -> _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "签收失败") } }
        }
    }
    fun objectNotice() {
        val n = _state.value.selected ?: return
        val reason = _state.value.objection.trim()
        // On success the objection text is cleared and the returned notice becomes the selection.
        if (reason.isBlank()) { _state.update { it.copy(error = "异议必须填写理由") }; return }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            repo.objectEnterpriseNotice(n.id, reason)
                .onSuccess { r -> _state.update { it.copy(busy = false, message = "异议已记录", selected = r.notice, objection = "") }; load(silent = false) }
                .onFailure { e -> _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "异议提交失败") } }
        }
    }
}
