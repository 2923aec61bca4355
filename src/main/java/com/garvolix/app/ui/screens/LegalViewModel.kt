/*
 * Fetches the legal texts into a LegalUiState flow and tracks which document is selected. select()
 * only changes the selection, and it works whether or not loading has finished.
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

class LegalViewModel(private val repo: ReceiptRepository) : ViewModel() {

    private val _state = MutableStateFlow(LegalUiState())
    val state: StateFlow<LegalUiState> = _state.asStateFlow()

    fun load() = viewModelScope.launch {
        _state.update { it.copy(loading = true, error = null) }
        // A failure keeps any bundle loaded before, since only loading and error are changed.
        repo.legal()
            .onSuccess { l -> _state.update { it.copy(loading = false, legal = l) } }
            .onFailure { e ->
                _state.update {
                    it.copy(
                        loading = false,
                        error = (e as? AppException)?.message ?: "法律文本加载失败，请检查网络后重试",
                    )
                }
            }
    }

    /**
     * The kind is stored as given, with no check against the loaded bundle.
     */
    fun select(kind: String) = _state.update { it.copy(selected = kind) }
}
