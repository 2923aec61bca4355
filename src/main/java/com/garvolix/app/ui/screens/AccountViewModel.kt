package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AppException
import com.garvolix.app.data.ReceiptRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountViewModel(private val repo: ReceiptRepository) : ViewModel() {

    private val _state = MutableStateFlow(AccountUiState())
    val state: StateFlow<AccountUiState> = _state.asStateFlow()

    fun export(): Job = viewModelScope.launch {
        // Clearing error hides the previous failure; an earlier export result stays until this one
        // succeeds.
        _state.update { it.copy(exporting = true, error = null) }
        repo.exportAccountJson().fold(
            onSuccess = { json -> _state.update { it.copy(exporting = false, exported = json) } },
            onFailure = { e ->
                _state.update {
                    // Only AppException messages reach the UI; any other failure, or a null
                    // message, shows the fixed fallback text.
                    it.copy(exporting = false, error = (e as? AppException)?.message ?: "导出失败，请稍后重试")
                }
            },
        )
    }

    /**
     * Returns the Job so callers can join or cancel it.
     */
    fun delete(): Job = viewModelScope.launch {
        _state.update { it.copy(deleting = true, error = null) }
        repo.deleteAccount().fold(
            onSuccess = { _state.update { it.copy(deleting = false, deleted = true) } },
            onFailure = { e ->
                _state.update {
                    it.copy(deleting = false, error = (e as? AppException)?.message ?: "注销失败，请稍后重试")
                }
            },
        )
    }

    /** 清掉已导出的内容。 */
    fun clearExport() { _state.update { it.copy(exported = null) } }
}
