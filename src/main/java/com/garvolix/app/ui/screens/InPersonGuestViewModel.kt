/*
 * Loads an invitation preview for a token, sanitizes guest input and submits an in-person
 * confirmation through the repository. All screen state is one immutable value in a StateFlow,
 * replaced through update; load runs first, then field edits, then confirm.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AppException
import com.garvolix.app.data.ReceiptRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class InPersonGuestViewModel(
    private val repo: ReceiptRepository,
    private val token: String
) : ViewModel() {

    private val _state = MutableStateFlow(InPersonGuestUiState())
    val state: StateFlow<InPersonGuestUiState> = _state.asStateFlow()

    /**
     * Sets loading and clears errors before fetching; failures show the AppException message, or a
     * fixed fallback for other exceptions.
     */
    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            repo.invitation(token)
                .onSuccess { p -> _state.update { it.copy(loading = false, preview = p) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = (e as? AppException)?.message ?: "内容加载失败") } }
        }
    }

    fun onName(v: String) = _state.update { it.copy(name = v.take(30), error = null) }
    /**
     * Keeps digits only, capped at 11, so "138-0013-8000x" becomes "13800138000".
     */
    fun onPhone(v: String) = _state.update { it.copy(phone = v.filter { c -> c.isDigit() }.take(11), error = null) }
    fun onAgree(v: Boolean) = _state.update { it.copy(agreed = v) }

    /**
     * Validates a snapshot: a trimmed name of at least 2 characters, then agreement; the first
     * failing check sets its error and nothing is sent.
     */
    fun confirm() {
        val s = _state.value
        if (s.name.trim().length < 2) {
            _state.update { it.copy(error = "请让对方填写称呼（至少 2 个字）") }
            return
        }
        if (!s.agreed) {
            _state.update { it.copy(error = "请勾选“我已阅读并确认以上内容”") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(submitting = true, error = null) }
            // Sends the untrimmed name captured in the snapshot.
            repo.confirmInPerson(token, s.name, s.phone)
                .onSuccess { _state.update { it.copy(submitting = false, success = true) } }
                .onFailure { e ->
                    _state.update { it.copy(submitting = false, error = (e as? AppException)?.message ?: "确认失败，请重试") }
                }
        }
    }
}
