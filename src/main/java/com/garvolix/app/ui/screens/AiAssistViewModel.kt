/*
 * Loads one receipt by id and builds AI input fields from it. It then runs an explanation request
 * and a check request concurrently and publishes the combined outcome as AiAssistUiState through a
 * read-only StateFlow. A 401 on the receipt fetch logs out and sets the unauthorized flag instead
 * of an error. Each load cancels the previous run before starting a new one.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AppException
import com.garvolix.app.data.AiAssistFieldsFactory
import com.garvolix.app.data.ReceiptRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Data flow for asking AI about a single bill.
 */
class AiAssistViewModel(private val repo: ReceiptRepository, private val receiptId: String) : ViewModel() {

    private val _state = MutableStateFlow(AiAssistUiState())
    val state: StateFlow<AiAssistUiState> = _state.asStateFlow()

    /**
     * Holds the running load so that a later load or refresh can cancel it; null until the first
     * load.
     */
    private var loadJob: Job? = null

    fun load() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Only the loading flag and the error are reset; earlier explain and check values and
            // the unauthorized flag are kept.
            _state.update { it.copy(loading = true, error = null) }

            // Step 1: fetch the full receipt details
            val detailRes = repo.getReceipt(receiptId)
            val ex = detailRes.exceptionOrNull()
            if (ex != null) {
                // Only an AppException with code 401 counts as lost authorization; every other
                // failure takes the generic error path below.
                if (ex is AppException && ex.code == 401) {
                    repo.logout()
                    _state.update { it.copy(unauthorized = true, loading = false) }
                    return@launch
                }
                // A failure that is not an AppException, or one with a null message, shows the
                // fixed fallback text.
                _state.update { it.copy(loading = false, error = (ex as? AppException)?.message ?: "内容加载失败") }
                return@launch
            }

            // This cannot throw, because every failure returned above.
            val r = detailRes.getOrThrow().receipt
            
            // Build the input fields for the AI requests
            val fields = AiAssistFieldsFactory.fromReceipt(
                reason = r.reason,
                amountCents = r.amountCents,
                occurredOn = r.occurredOn,
                counterparty = r.counterparty,
                method = r.method
            )

            // Step 2: run the explanation and check requests at the same time
            val deriveExplain = async { repo.aiExplain(fields) }
            val deriveCheck = async { repo.aiCheck(fields) }

            // Awaiting explain first does not serialize the calls, since both are already running.
            val explainRes = deriveExplain.await()
            val checkRes = deriveCheck.await()

            // The two results are independent: a failed request leaves its field null while the
            // other result is still shown.
            val explainVal = explainRes.getOrNull()
            val checkVal = checkRes.getOrNull()

            // Show the first failure, if any
            val errorExplain = explainRes.exceptionOrNull()
            val errorCheck = checkRes.exceptionOrNull()
            // When both requests fail, the explain error's message is shown; a non-AppException
            // error falls back to the AI fallback text.
            val finalError = if (errorExplain != null || errorCheck != null) {
                ((errorExplain ?: errorCheck) as? AppException)?.message ?: "AI 暂时没看懂，请稍后再试"
            } else null

            _state.update {
                it.copy(
                    loading = false,
                    explain = explainVal,
                    check = checkVal,
                    error = finalError
                )
            }
        }
    }

    /** Runs the whole load again; earlier results stay on screen until the new ones arrive. */
    fun refresh() = load()
}
