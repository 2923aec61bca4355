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

class MessagesViewModel(private val repo: AgreementRepository) : ViewModel() {
    private val _state = MutableStateFlow(MessagesUiState())
    val state: StateFlow<MessagesUiState> = _state.asStateFlow()

    fun load(unreadOnly: Boolean = _state.value.unreadOnly) {
        viewModelScope.launch {
            // Clearing error here hides a previous failure while the retry runs.
            _state.update { it.copy(loading = true, unreadOnly = unreadOnly, error = null) }
            // Only true or null is ever sent; false is never passed.
            repo.listMessages(if (unreadOnly) true else null)
                .onSuccess { res -> _state.update { it.copy(loading = false, items = res.items) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = (e as? AppException)?.message ?: "消息加载失败，请检查网络后重试") } }
        }
    }

    fun markAllRead(onDone: () -> Unit) {
        // load() just launches another coroutine, so onDone runs before the refreshed list
        // arrives. The reload keeps the current unread filter.
        viewModelScope.launch { repo.readAllMessages(); load(); onDone() }
    }

    fun markRead(id: String, onDone: () -> Unit) {
        viewModelScope.launch { repo.readMessage(id); onDone() }
    }
}
