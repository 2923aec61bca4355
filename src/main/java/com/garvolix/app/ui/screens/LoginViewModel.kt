/*
 * Runs a phone-and-code login whose single source of truth is an immutable LoginUiState held in a
 * MutableStateFlow, which the UI reads through the read-only state. onPhone and onCode clean the
 * text as it is typed. sendCode and verify each check a snapshot of that state before starting a
 * coroutine in viewModelScope. The coroutine sets a busy flag, calls the repository, and writes
 * back either result fields or a friendlyAuthError message. verify only checks the code's length,
 * not whether sendCode ever ran.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.ReceiptRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 登录 ViewModel。
 * 流程：手机号 → 获取验证码 → 输入验证码 → 校验。成功后回调。
 */
class LoginViewModel(private val repo: ReceiptRepository) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /** 手机号只允许数字，限长 11；输入时清除错误提示 */
    fun onPhone(v: String) {
        // Example: "138-0013 80001x2" keeps 13 digits, and take(11) leaves "13800138000".
        _state.update { it.copy(phone = v.filter(Char::isDigit).take(11), error = null) }
    }

    /** 验证码只允许数字，限长 6；输入时清除错误提示 */
    fun onCode(v: String) {
        _state.update { it.copy(code = v.filter(Char::isDigit).take(6), error = null) }
    }

    /** 获取验证码 */
    fun sendCode() {
        val phone = _state.value.phone
        // onPhone already caps the length at 11, so this mostly rejects numbers that are too short
        // or don't start with 1.
        if (!Regex("^1\\d{10}$").matches(phone)) {
            _state.update { it.copy(error = "请输入 11 位手机号") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(sending = true, error = null) }
            // A successful Result can still carry r.error, which is handled apart from a thrown
            // failure.
            repo.requestOtp(phone)
                .onSuccess { r ->
                    if (r.error != null) {
                        _state.update { it.copy(sending = false, error = friendlyAuthError(null, r.error)) }
                        return@onSuccess
                    }
                    // sendSeq grows only on a successful send, so each send yields a new state
                    // even when devCode and message repeat.
                    _state.update {
                        it.copy(
                            sending = false,
                            devCode = r.devCode,
                            message = "验证码已发送",
                            sendSeq = it.sendSeq + 1,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(sending = false, error = friendlyAuthError(e, null)) }
                }
        }
    }

    /** 校验验证码，成功后通知调用方进入应用 */
    fun verify(onLoggedIn: () -> Unit) {
        // Later edits don't reach the login call, because the coroutine uses this snapshot.
        val s = _state.value
        if (!Regex("^1\\d{10}$").matches(s.phone)) {
            _state.update { it.copy(error = "请输入 11 位手机号") }
            return
        }
        // Since onCode caps codes at 6 digits, only 4 to 6 digits get past this check.
        if (s.code.length < 4) {
            _state.update { it.copy(error = "请输入验证码") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(verifying = true, error = null) }
            repo.login(s.phone, s.code)
                .onSuccess {
                    _state.update { it.copy(verifying = false) }
                    onLoggedIn()
                }
                .onFailure { e ->
                    _state.update { it.copy(verifying = false, error = friendlyAuthError(e, null)) }
                }
        }
    }
}
