/*
 * Drives a screen where the user reviews the listening records of agreements and confirms,
 * modifies or rejects them, keeping all UI data in one immutable state object that is replaced
 * through update and copy. onResume runs a full load the first time and quiet refreshes after
 * that. load fetches the pending and completed list and can auto-open one agreement through open,
 * which fetches that agreement's record chain and viewer. Confirm, modify and reject all go
 * through submitConfirm, which needs a selected agreement, stores the returned chain and viewer,
 * then refetches the pending list in the background. Edit, reject and proof sub-states are reset
 * whenever the selection changes, and edit and reject are also reset when a submission succeeds.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AppException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every network call goes through repo and runs in viewModelScope, so calls still in flight are
 * cancelled when the ViewModel is cleared.
 */
class ListeningConfirmViewModel(private val repo: AgreementRepository) : ViewModel() {
    /**
     * Set on the first onResume only; later resumes take the refresh path, so the
     * initialAgreementId argument is honoured just once.
     */
    private var initialLoadDone = false
    private val _state = MutableStateFlow(ListeningConfirmUiState())
    val state: StateFlow<ListeningConfirmUiState> = _state.asStateFlow()

    /**
     * Example: a first call with "A1" loads the list and opens A1, while a second call ignores its
     * argument and calls refreshOnResume.
     */
    fun onResume(initialAgreementId: String?) {
        if (!initialLoadDone) {
            initialLoadDone = true
            load(initialAgreementId)
        } else {
            refreshOnResume()
        }
    }

    fun refreshOnResume() {
        // 静默拉一次，避免闪 loading
        val sel = _state.value.selectedAgreementId
        // With an agreement open, both its record chain and the pending list are refetched without
        // setting loading, so the screen does not flash. Failures are ignored and the current
        // state is kept.
        if (sel != null) {
            // Both fetches run one after another in a single coroutine, so the pending list is
            // requested only after the chain call has returned.
            viewModelScope.launch {
                repo.getAgreementListening(sel).onSuccess { resp ->
                    _state.update { it.copy(chain = resp.listening, viewer = resp.viewer) }
                }
                repo.listListeningPending().onSuccess { resp ->
                    _state.update { it.copy(pending = resp) }
                }
            }
        } else if (_state.value.pending == null) {
            // The list has never loaded successfully, so a full load runs instead, this time with
            // the loading indicator.
            load()
        } else {
            viewModelScope.launch {
                repo.listListeningPending().onSuccess { resp ->
                    _state.update { it.copy(pending = resp) }
                }
            }
        }
    }

    /** Step2：列表（待处理 + 已完成） */
    fun load(initialAgreementId: String? = null) {
        viewModelScope.launch {
            // error is cleared together with setting loading, so a failure message from an earlier
            // attempt does not stay up during the retry.
            _state.update { it.copy(loading = true, error = null) }
            repo.listListeningPending()
                .onSuccess { resp ->
                    _state.update { it.copy(pending = resp, loading = false, message = null) }
                    // 自动打开指定条目
                    val targetId = initialAgreementId ?: _state.value.selectedAgreementId
                    // An explicit id wins over the current selection; with neither, only the list
                    // is shown and nothing opens.
                    if (targetId != null) {
                        // An id found among completed items opens as completed, with its title and
                        // evidence hash. One found only in pending opens with its title. An id in
                        // neither list still opens, with completed false and an empty title.
                        val fromCompleted = resp.completedItems.find { it.agreementId == targetId }
                        val fromPending = resp.items.find { it.agreementId == targetId }
                        // open starts its own coroutine, so loading is already false here, and
                        // busy covers the chain fetch instead.
                        open(
                            agreementId = targetId,
                            completed = fromCompleted != null,
                            title = fromCompleted?.title ?: fromPending?.title ?: "",
                            evidenceSha = fromCompleted?.evidenceSha256,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, error = (e as? AppException)?.message ?: "加载待确认列表失败") }
                }
        }
    }

    /** Step3：打开某条协议，加载 listening */
    fun open(agreementId: String, completed: Boolean = false, title: String = "", evidenceSha: String? = null) {
        viewModelScope.launch {
            // Edit, reject and proof state is cleared before fetching, so nothing left over from
            // the previous agreement applies to this one. busy stays set while
            // reading.
            _state.update {
                it.copy(
                    busy = true,
                    selectedAgreementId = agreementId,
                    editingRecordKey = null,
                    editingText = "",
                    message = null,
                    error = null,
                    selectedCompleted = completed,
                    selectedTitle = title,
                    selectedEvidenceSha = evidenceSha,
                    proofJson = null,
                    proofError = null,
                    rejectRecordKey = null,
                    rejectReason = "",
                )
            }
            // busy is cleared on both outcomes; on success, chain and viewer are both replaced
            // from the response.
            repo.getAgreementListening(agreementId)
                .onSuccess { resp ->
                    _state.update {
                        it.copy(chain = resp.listening, viewer = resp.viewer, busy = false)
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "读取本人确认链失败（可能已被切换账号/无权限）") }
                }
        }
    }

    /**
     * With no selection, this falls back to a full list load with the loading indicator.
     */
    fun refresh() {
        val sel = _state.value.selectedAgreementId
        // Reopening passes the current selectedCompleted, selectedTitle and
        // selectedEvidenceSha, so they are kept as load's auto-open set them.
        if (sel != null) {
            val s = _state.value
            open(sel, s.selectedCompleted, s.selectedTitle, s.selectedEvidenceSha)
        } else load()
    }

    /** Step3→Step2：返回列表 */
    fun closeSelection() {
        // Clears the same fields open resets, plus chain and viewer. pending is kept, so the
        // list shows without a refetch.
        _state.update {
            it.copy(
                selectedAgreementId = null,
                chain = null,
                viewer = null,
                editingRecordKey = null,
                editingText = "",
                message = null,
                error = null,
                selectedCompleted = false,
                selectedTitle = "",
                selectedEvidenceSha = null,
                proofJson = null,
                proofError = null,
                rejectRecordKey = null,
                rejectReason = "",
            )
        }
    }

    /**
     * A plain confirm sends neither text nor reason to the repository.
     */
    fun confirm(recordKey: String, versionIndex: Int) {
        submitConfirm(recordKey, versionIndex, action = "confirm")
    }

    fun startReject(recordKey: String) {
        // Starting a reject closes any open modify editor and begins with an empty reason and no
        // error.
        _state.update {
            it.copy(
                editingRecordKey = null,
                editingText = "",
                error = null,
                rejectRecordKey = recordKey,
                rejectReason = "",
            )
        }
    }

    fun updateRejectReason(value: String) {
        // Typing clears error, so a stale message disappears while the user edits.
        _state.update { it.copy(rejectReason = value, error = null) }
    }

    fun cancelReject() {
        _state.update { it.copy(rejectRecordKey = null, rejectReason = "") }
    }

    fun submitReject(recordKey: String, versionIndex: Int) {
        // A blank or whitespace-only reason is replaced by a fixed default, so a reject is always
        // sent with a non-empty reason; for example "  " becomes the default text.
        val reason = _state.value.rejectReason.trim().ifBlank { "本人拒绝：复述与本人意思不一致" }
        submitConfirm(recordKey, versionIndex, action = "reject", reason = reason)
    }

    /** 查看证明包（原始 JSON 展示） */
    fun loadProof(agreementId: String) {
        viewModelScope.launch {
            _state.update { it.copy(proofBusy = true, proofError = null) }
            // proofJson is set only on success. On failure, only proofError is shown.
            repo.proofJson(agreementId)
                .onSuccess { json -> _state.update { it.copy(proofJson = json, proofBusy = false) } }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            proofBusy = false,
                            proofError = (e as? AppException)?.message ?: "证明包未就绪（仅服务端 completed+evidence 后可查看）",
                        )
                    }
                }
        }
    }

    fun dismissProof() {
        // proofBusy is left as it is; only the shown result or error is cleared.
        _state.update { it.copy(proofJson = null, proofError = null) }
    }

    // ========== 改口：修改复述内容后确认 ==========

    /** 打开修改某条记录（预填复述原文，可改写） */
    fun startModify(recordKey: String, currentText: String) {
        // The editor is pre-filled with the record's current text; any open reject form is left
        // unchanged.
        _state.update { it.copy(editingRecordKey = recordKey, editingText = currentText, error = null) }
    }

    fun updateEditingText(value: String) {
        _state.update { it.copy(editingText = value, error = null) }
    }

    fun cancelModify() {
        _state.update { it.copy(editingRecordKey = null, editingText = "") }
    }

    /**
     * 提交修改并确认（action = modify）。
     */
    fun submitModify(recordKey: String, versionIndex: Int) {
        // The trimmed text is both checked and sent. Input such as "  " sets an error locally and
        // makes no request.
        val text = _state.value.editingText.trim()
        if (text.isEmpty()) {
            _state.update { it.copy(error = "改口内容不能为空；如果只是确认，请点“对，就是这个意思”。") }
            return
        }
        submitConfirm(recordKey, versionIndex, action = "modify", modifiedText = text)
    }

    /**
     * Single submission path for all three actions; action selects the server operation and the
     * success message, and only modify passes text and only reject passes reason.
     */
    private fun submitConfirm(
        recordKey: String,
        versionIndex: Int,
        action: String,
        modifiedText: String? = null,
        reason: String? = null,
    ) {
        // Without a selected agreement this returns at once, with no busy flag, error or request.
        val agreementId = _state.value.selectedAgreementId ?: return
        viewModelScope.launch {
            // busy is set and both banners are cleared before the request, so only this call's
            // outcome is shown.
            _state.update { it.copy(busy = true, message = null, error = null) }
            repo.confirmAgreementListeningRecord(
                id = agreementId,
                recordKey = recordKey,
                versionIndex = versionIndex,
                action = action,
                text = modifiedText,
                reason = reason,
            ).onSuccess { resp ->
                _state.update {
                        val newListening = resp.listening
                        // A response without a viewer keeps the current one, while the chain is
                        // always replaced by resp.listening.
                        val newViewer = resp.viewer ?: it.viewer
                        // Edit and reject forms are closed only on success; any action other than
                        // modify or reject shows the plain confirmed message.
                        it.copy(
                        busy = false,
                        chain = newListening,
                        viewer = newViewer,
                        message = when (action) {
                            "modify" -> "已由本人改口并确认（旧版本保留可查）"
                            "reject" -> "已由本人拒绝（记录与理由会保留在证明中；可改口或重新确认）"
                            else -> "已由本人确认"
                        },
                        rejectRecordKey = null,
                        rejectReason = "",
                        editingRecordKey = null,
                        editingText = "",
                    )
                }
                // 顺手刷一下 pending，便于外层列表感知
                refreshPendingSilently()
            }.onFailure { e ->
                _state.update {
                    // On failure the chain and any open edit or reject form are kept, so the
                    // user's typed text survives for another try.
                    it.copy(busy = false, error = (e as? AppException)?.message ?: "确认失败，请刷新后重试")
                }
            }
        }
    }

    /**
     * Failures are ignored and loading is never touched, so this never disturbs the visible
     * state.
     */
    private fun refreshPendingSilently() {
        // This runs in its own coroutine, so the submission's coroutine finishes without waiting
        // for the list.
        viewModelScope.launch {
            repo.listListeningPending().onSuccess { resp ->
                _state.update { it.copy(pending = resp) }
            }
        }
    }

    fun dismissMessage() {
        // Only message is cleared; error stays until another action resets it.
        _state.update { it.copy(message = null) }
    }
}
