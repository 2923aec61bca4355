/*
 * Drives a consent gate. check() loads the current legal versions and the versions the account has
 * accepted, then sets needsConsent and accepted. agree() sends back the LegalBundle that a
 * successful check() stored. Both methods write into one ConsentUiState flow, so agree() does
 * nothing until check() has succeeded.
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

/**
 * Legal-consent state: [check] compares the versions the account has accepted with the
 * current legal versions; [agree] submits the current versions and marks them accepted.
 */
class LegalConsentViewModel(private val repo: ReceiptRepository) : ViewModel() {

    private val _state = MutableStateFlow(ConsentUiState())
    val state: StateFlow<ConsentUiState> = _state.asStateFlow()

    fun check() = viewModelScope.launch {
        _state.update { it.copy(loading = true, error = null) }
        // The two requests run one after the other. Consent is fetched even when legal failed, and
        // either failure leads to the single error branch.
        val legal = repo.legal()
        val consent = repo.accountConsent()
        if (legal.isSuccess && consent.isSuccess) {
            val l = legal.getOrThrow()
            val c = consent.getOrThrow()
            // A missing entry gives null, which fails to match a non-null current version, so
            // needsConsent becomes true.
            val termsOk = c.accepted["terms"]?.version == l.versions.terms
            val privacyOk = c.accepted["privacy"]?.version == l.versions.privacy
            _state.update {
                it.copy(loading = false, legal = l, needsConsent = !(termsOk && privacyOk),
                    accepted = termsOk && privacyOk)
            }
        } else {
            _state.update { it.copy(loading = false, error = "网络不可用，暂时无法确认条款；请重试") }
        }
    }

    fun agree() {
        // With no stored bundle there are no versions to send, so the call returns without doing
        // anything.
        val l = _state.value.legal ?: return
        viewModelScope.launch {
            _state.update { it.copy(submitting = true, error = null) }
            repo.acceptLegal(l.versions.terms, l.versions.privacy, l.versions.ai)
                .onSuccess {
                    _state.update { it.copy(submitting = false, accepted = true) }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(submitting = false, error = (e as? AppException)?.message ?: "提交失败，请重试")
                    }
                }
        }
    }
}
