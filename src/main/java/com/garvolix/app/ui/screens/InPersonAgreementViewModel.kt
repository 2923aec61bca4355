/*
 * Runs the screen where a guest confirms or disputes an agreement in person, using one invitation
 * token. `load` fetches the invitation preview. The `on*` handlers clean up form input, and
 * `confirm` or `submitDispute` send the guest's answer through the repository. Every result is
 * written as a copy into one `MutableStateFlow`, which is exposed read-only as `state`. On
 * failure, an `AppException` supplies its own message, and any other error gets a fixed fallback
 * text.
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
 * `token` is fixed for the view model's lifetime and identifies the invitation in every repository
 * call.
 */
class InPersonAgreementViewModel(
    private val repo: AgreementRepository,
    private val token: String,
) : ViewModel() {

    private val _state = MutableStateFlow(InPersonAgreementUiState())
    val state: StateFlow<InPersonAgreementUiState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Clearing `error` here stops a stale message from staying on screen while a reload is
            // in progress.
            _state.update { it.copy(loading = true, error = null) }
            repo.invitationPreview(token).onSuccess { p ->
                val ag = p.agreement
                _state.update {
                    it.copy(
                        loading = false,
                        preview = p,
                        name = it.name.ifBlank { ag?.counterparty ?: "" },
                        used = p.used == true,
                        declined = p.declined == true,
                    )
                }
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        loading = false,
                        error = (e as? AppException)?.message ?: "内容加载失败，请检查网络后重试",
                    )
                }
            }
        }
    }

    fun onName(v: String) = _state.update { it.copy(name = v.take(30), error = null) }
    /**
     * Non-digits are removed before truncating, so "138-0013-8000" becomes "13800138000", which is
     * 11 digits.
     */
    fun onPhone(v: String) = _state.update { it.copy(phone = v.filter { c -> c.isDigit() }.take(11), error = null) }
    fun onAgree(v: Boolean) = _state.update { it.copy(agreed = v) }

    fun confirm() {
        // The form is captured here, so the request sends the values from when the button was
        // pressed, even if the user edits them during submission.
        val s = _state.value
        // Validation runs locally with no network call. For example, " A " trims to "A", which has
        // length 1 and is rejected.
        if (s.name.trim().length < 2) {
            _state.update { it.copy(error = "请填写您的称呼（至少 2 个字，方便发起人核对）") }
            return
        }
        if (!s.agreed) {
            _state.update { it.copy(error = "请勾选“我已阅读并确认以上内容，是本人操作”") }
            return
        }
        viewModelScope.launch {
            // `submitting` stays true until one of the two result branches resets it.
            _state.update { it.copy(submitting = true, error = null) }
            // A blank phone is sent as null rather than an empty string.
            val phone = s.phone.trim().ifBlank { null }
            // guestConfirmed is set on any successful reply; completed only when status is exactly
            // "completed".
            repo.confirmAsGuest(token, s.name.trim(), phone, null, null).onSuccess { res ->
                val completed = res.status == "completed"
                _state.update {
                    it.copy(submitting = false, guestConfirmed = true, completed = completed, evidence = res.evidence)
                }
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        submitting = false,
                        error = (e as? AppException)?.message ?: "确认失败，请检查网络后重试（不会被认为已完成）",
                    )
                }
            }
        }
    }

    /**
     * 双方当面有分歧：打回协商，拒绝本次邀请；note 为空时由仓库填默认理由。
     */
    fun submitDispute(note: String?) {
        viewModelScope.launch {
            _state.update { it.copy(submitting = true, error = null) }
            // A null note is passed as an empty string, so the repository always receives non-null
            // text.
            repo.decline(token, note.orEmpty()).onSuccess {
                _state.update { it.copy(submitting = false, declined = true) }
            }.onFailure { e ->
                _state.update {
                    it.copy(submitting = false, error = (e as? AppException)?.message ?: "提交失败，请检查网络后重试")
                }
            }
        }
    }
}
