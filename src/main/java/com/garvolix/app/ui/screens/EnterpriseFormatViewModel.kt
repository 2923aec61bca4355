/*
 * Backs the enterprise format-contract confirmation screen with one state flow that holds
 * templates, the document list, the selected document, form input and status text. In sender mode
 * it loads templates and sent documents; otherwise it loads the recipient inbox. The actions
 * initiate, confirm an item, confirm the whole document or raise a question all go through the
 * repository. Results come back either by reloading the lists or by merging the returned document
 * into the list and the selection. Each action sets busy first and clears it on success or
 * failure.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AppException
import com.garvolix.app.data.FormatDocCreateRequest
import com.garvolix.app.data.FormatDocView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EnterpriseFormatViewModel(
    private val repo: AgreementRepository,
    private val senderMode: Boolean,
) : ViewModel() {

    /**
     * Becomes true only after the first load's repository calls return, so a resume before that
     * still shows the loading state.
     */
    private var loadedOnce = false

    private val _state = MutableStateFlow(EnterpriseFormatState())
    val state: StateFlow<EnterpriseFormatState> = _state.asStateFlow()

    /** 首次加载之后的恢复刷新不显示加载状态。 */
    fun refreshOnResume() = load(loadedOnce)

    /** loadError 为 null 表示本次加载完全成功。 */
    fun load(silent: Boolean = false) {
        viewModelScope.launch {
            _state.update { if (silent) it.copy(loadError = null) else it.copy(loading = true, loadError = null) }
            val tplRes = if (senderMode) repo.listFormatTemplates() else null
            val docRes = if (senderMode) repo.listSentFormatDocs() else repo.listFormatInbox()

            val templates = tplRes?.getOrNull()?.items ?: _state.value.templates
            // On failure the previous list is kept, so a failed refresh does not empty the screen;
            // an empty list is used only when the call succeeds but carries no items.
            val docs = docRes.getOrNull()?.items ?: (docRes.takeIf { it.isFailure }?.let { _state.value.docs } ?: emptyList())
            // A document-list error takes precedence over a template error, and only one message
            // is shown. Outside sender mode tplRes is null, so only the list error can appear.
            val err = docRes.exceptionOrNull()?.let { (it as? AppException)?.message ?: "格式合同确认加载失败" }
                ?: tplRes?.exceptionOrNull()?.let { (it as? AppException)?.message ?: "模板加载失败" }

            loadedOnce = true
            // If the selected document is missing from the new list, the old selection stays as it
            // is, so the detail pane does not close.
            _state.update {
                // 已选 doc 取刷新后列表里的同 id 项，模板正文、关键项与双方信息沿用原详情。
                val refreshedSelected = it.selected?.let { old ->
                    docs.find { d -> d.id == old.id }?.copy(
                        templateId = old.templateId,
                        templateKey = old.templateKey,
                        templateVersion = old.templateVersion,
                        templateBody = old.templateBody,
                        keyItems = old.keyItems,
                        legalReviewFlag = old.legalReviewFlag,
                        senderPhoneMasked = old.senderPhoneMasked,
                        senderName = old.senderName,
                        recipientPhoneMasked = old.recipientPhoneMasked,
                        recipientName = old.recipientName,
                        isRecipient = old.isRecipient,
                    ) ?: old
                }
                // Keeps a template key the user already chose; if the key is blank it defaults to
                // the first loaded template, or stays blank when there are none.
                it.copy(
                    loading = false,
                    templates = templates,
                    docs = docs,
                    selected = refreshedSelected,
                    loadError = err,
                    templateKey = it.templateKey.ifBlank { templates.firstOrNull()?.templateKey.orEmpty() },
                )
            }
        }
    }

    /**
     * Applies a caller-supplied transform atomically, for form fields such as recipient, template
     * key and question text.
     */
    fun set(block: EnterpriseFormatState.() -> EnterpriseFormatState) = _state.update(block)
    /**
     * Selecting a document clears the previous error and any question draft typed for another
     * document.
     */
    fun select(doc: FormatDocView) = _state.update { it.copy(selected = doc, error = null, question = "") }

    fun initiate() {
        // The state is captured before launching, so the request uses the values as they were when
        // the user tapped, even if they are edited during the call.
        val s = _state.value
        if (s.templateKey.isBlank()) { _state.update { it.copy(error = "请选择模板") }; return }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.createFormatDoc(
                FormatDocCreateRequest(
                    templateKey = s.templateKey,
                    recipientPhone = s.recipientPhone.trim(),
                    recipientName = s.recipientName.trim(),
                )
            ).onSuccess {
                _state.update {
                    it.copy(
                        busy = false,
                        message = "模拟模板：员工入职确认书｜非劳动合同/非合同/非法务定稿。格式合同确认书已发起（快照已保存）",
                        recipientPhone = "",
                        recipientName = "",
                    )
                }
                // Uses a non-silent reload, so the loading indicator shows while the new document
                // is fetched.
                load()
            }.onFailure {
                _state.update { st -> st.copy(busy = false, error = (it as? AppException)?.message ?: "发起失败") }
            }
        }
    }

    /** 用服务端返回的 doc 更新列表与已选项；同一 doc 时保留已选项的模板与双方详情。 */
    private fun applyDoc(doc: FormatDocView) {
        _state.update { s ->
            val prev = s.selected
            // The merge applies only when the returned doc has the same id as the selected one;
            // otherwise the returned doc replaces the selection as is.
            val merged = if (prev != null && prev.id == doc.id) {
                doc.copy(
                    templateId = prev.templateId,
                    templateKey = prev.templateKey,
                    templateVersion = prev.templateVersion,
                    templateBody = prev.templateBody,
                    keyItems = prev.keyItems,
                    legalReviewFlag = prev.legalReviewFlag,
                    senderPhoneMasked = prev.senderPhoneMasked,
                    senderName = prev.senderName,
                    recipientPhoneMasked = prev.recipientPhoneMasked,
                    recipientName = prev.recipientName,
                    isRecipient = prev.isRecipient,
                )
            } else {
                doc
            }
            // Only a list entry with a matching id is replaced. If none matches, the list stays
            // the same but the selection still becomes the merged doc.
            s.copy(docs = s.docs.map { d -> if (d.id == merged.id) merged else d }, selected = merged)
        }
    }

    fun confirmItem(item: String) {
        // Does nothing when no document is selected; the same guard applies to personalConfirm and
        // question.
        val doc = _state.value.selected ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            repo.confirmFormatItem(doc.id, item).onSuccess { r ->
                applyDoc(r.doc)
                _state.update { it.copy(busy = false, message = "已确认该项") }
            }.onFailure {
                _state.update { st -> st.copy(busy = false, error = (it as? AppException)?.message ?: "确认失败") }
            }
        }
    }

    fun personalConfirm() {
        val doc = _state.value.selected ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            repo.confirmFormatDoc(doc.id).onSuccess { r ->
                applyDoc(r.doc)
                _state.update { it.copy(busy = false, message = "格式合同确认记录已生成（接收方已逐项确认）") }
            }.onFailure {
                _state.update { st -> st.copy(busy = false, error = (it as? AppException)?.message ?: "个人确认失败") }
            }
        }
    }

    fun question() {
        val doc = _state.value.selected ?: return
        val q = _state.value.question.trim()
        // Whitespace-only input counts as blank and is rejected before any request is sent.
        if (q.isBlank()) { _state.update { it.copy(error = "请填写问题/暂不确认原因") }; return }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            repo.questionFormatDoc(doc.id, q).onSuccess { r ->
                applyDoc(r.doc)
                _state.update { it.copy(busy = false, message = "问题/暂不确认已记录", question = "") }
                // After the merge, a full non-silent reload also refreshes the other list entries.
                load()
            }.onFailure {
                _state.update { st -> st.copy(busy = false, error = (it as? AppException)?.message ?: "提交失败") }
            }
        }
    }
}
