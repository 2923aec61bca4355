/*
 * Holds the enterprise certification review screen's state in one StateFlow and turns user actions
 * into repository calls. load fetches the enterprise profile, the certification materials and the
 * appeals, then merges them into state, keeping earlier values for any call that failed. upload,
 * deleteMaterial, submitReview and submitAppeal first validate locally and set a busy or
 * cleared-message state, then call the repository. On success they refresh through load, except
 * submitReview, which calls the caller's onChanged instead. Failures become actionError, using an
 * AppException message when there is one and a fixed fallback otherwise.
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

class EnterpriseReviewViewModel(private val repo: AgreementRepository) : ViewModel() {

    companion object {
        val MATERIAL_KINDS = listOf(
            "business_license", "legal_rep_id", "authorization_letter", "declaration", "other",
        )

        /** Upper bound (5 MiB) for a single material upload. */
        const val MAX_MATERIAL_BYTES = 5 * 1024 * 1024
    }

    private val _state = MutableStateFlow(EnterpriseReviewState())
    val state: StateFlow<EnterpriseReviewState> = _state.asStateFlow()

    /**
     * Applies the transform atomically through update, so the screen can set fields such as
     * declarationAccepted, deleteTarget or appealReason that the action methods read later.
     */
    fun set(block: (EnterpriseReviewState) -> EnterpriseReviewState) = _state.update(block)

    fun load() {
        viewModelScope.launch {
            // The spinner shows only when there are no cached materials and no earlier materials
            // error, so refreshes after an action keep the current list visible.
            _state.update { it.copy(loading = it.materials.isEmpty() && it.materialsError == null) }

            // The three calls run one after another in the same coroutine, and a failure in one
            // does not stop the others.
            val meRes = repo.enterpriseMe()
            val matRes = repo.listCertMaterials()
            val appRes = repo.listMyCertificationAppeals()

            // Each field falls back to its previous value when its call failed. materialsError
            // goes back to null after a successful materials call, and only materials with status
            // "active" are kept.
            _state.update {
                it.copy(
                    loading = false,
                    me = meRes.getOrNull() ?: it.me,
                    materials = matRes.getOrNull()?.items?.filter { m -> m.status == "active" } ?: it.materials,
                    materialsError = matRes.exceptionOrNull()?.let { err ->
                        (err as? AppException)?.message ?: "认证材料加载失败"
                    },
                    appeals = appRes.getOrNull()?.items ?: it.appeals,
                )
            }
        }
    }

    fun upload(kind: String, fileName: String, mimeType: String, bytes: ByteArray) {
        // Both size checks run before any coroutine starts. For example, 5,242,880 bytes (5 MiB)
        // is accepted and 5,242,881 is rejected.
        if (bytes.isEmpty()) {
            _state.update { it.copy(actionError = "文件为空，请重新选择") }
            return
        }
        if (bytes.size > MAX_MATERIAL_BYTES) {
            _state.update { it.copy(actionError = "文件超过大小上限（5MB），请压缩后重试") }
            return
        }
        viewModelScope.launch {
            // Clears the earlier error and message so that only the result of this upload is
            // shown.
            _state.update { it.copy(uploading = true, actionError = null, message = null) }
            repo.uploadCertMaterial(kind, fileName, mimeType, bytes)
                .onSuccess { res ->
                    _state.update {
                        it.copy(
                            uploading = false,
                            message = "材料已上传（仅平台人工审核；未接第三方核验）：${res.material.originalName}",
                        )
                    }
                    // load does not touch message, so the upload confirmation stays visible while
                    // the list refreshes.
                    load()
                }
                .onFailure { error ->
                    _state.update { it.copy(uploading = false, actionError = (error as? AppException)?.message ?: "材料上传失败") }
                }
        }
    }

    fun deleteMaterial() {
        // The target must already be stored through set; when it is null the call does nothing.
        val target = _state.value.deleteTarget ?: return
        viewModelScope.launch {
            // deleteTarget is cleared before the request, so the pending target is gone even if
            // the deletion then fails.
            _state.update { it.copy(deleteTarget = null, actionError = null, message = null) }
            repo.deleteCertMaterial(target.id)
                .onSuccess {
                    _state.update { it.copy(message = "材料已标记删除（软删除；平台保留期任务处理）") }
                    load()
                }
                .onFailure { error ->
                    _state.update { it.copy(actionError = (error as? AppException)?.message ?: "材料删除失败") }
                }
        }
    }

    /**
     * Submit enterprise certification with the company profile plus
     * the uploaded materials. The VM does not own form fields — caller passes them.
     */
    fun submitReview(
        companyName: String,
        uscc: String,
        legalRepName: String,
        authorizedSignerName: String,
        onChanged: () -> Unit,
    ) {
        val s = _state.value
        // Only ids of active materials are sent as materialIds.
        val activeIds = s.materials.filter { it.status == "active" }.map { it.id }
        // The checks run in this order, so only the first failing one sets actionError.
        if (activeIds.isEmpty()) {
            _state.update { it.copy(actionError = "请先上传至少 1 份认证材料") }
            return
        }
        if (!s.declarationAccepted) {
            _state.update { it.copy(actionError = "请先勾选材料真实性声明（需用户本人勾选）") }
            return
        }
        // Only company name and USCC are required here; legalRepName and authorizedSignerName may
        // be blank.
        if (companyName.isBlank() || uscc.isBlank()) {
            _state.update { it.copy(actionError = "请在上方「企业认证」表单填写企业名称与统一社会信用代码后再提交") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(submitting = true, actionError = null, message = null) }
            repo.submitEnterpriseCertificationWithMaterials(
                companyName = companyName,
                uscc = uscc,
                legalRepName = legalRepName,
                authorizedSignerName = authorizedSignerName,
                materialIds = activeIds,
                declarationAccepted = true,
            ).onSuccess {
                // declarationAccepted is reset, so any later submission needs the declaration
                // ticked again.
                _state.update {
                    it.copy(
                        submitting = false,
                        message = "已提交人工审核（基于提交材料；非第三方核验）。结果将通过企业空间「消息」通知。",
                        declarationAccepted = false,
                    )
                }
                // Runs only after the success state is written; unlike the other actions, no load
                // is triggered here.
                onChanged()
            }.onFailure { error ->
                _state.update { it.copy(submitting = false, actionError = (error as? AppException)?.message ?: "提交人工审核失败") }
            }
        }
    }

    fun submitAppeal() {
        // Limits apply to the trimmed text, so "  abc  " counts as 3 characters.
        val reason = _state.value.appealReason.trim()
        if (reason.isEmpty()) {
            _state.update { it.copy(actionError = "请填写申诉理由（1–500 字）") }
            return
        }
        // Length counts UTF-16 code units, so 500 is accepted and 501 is rejected.
        if (reason.length > 500) {
            _state.update { it.copy(actionError = "申诉理由过长（最多 500 字，当前 ${reason.length} 字）") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(appealBusy = true, actionError = null, message = null) }
            repo.submitCertificationAppeal(reason)
                .onSuccess {
                    // appealReason is cleared only on success; after a failure the typed text
                    // stays for a retry.
                    _state.update {
                        it.copy(
                            appealBusy = false,
                            appealReason = "",
                            message = "申诉已提交人工复核（未接第三方核验；结果通过消息通知）",
                        )
                    }
                    load()
                }
                .onFailure { error ->
                    _state.update { it.copy(appealBusy = false, actionError = (error as? AppException)?.message ?: "申诉提交失败") }
                }
        }
    }
}
