/*
 * Holds the workspace home screen state in one StateFlow and fills it from the repository. load()
 * runs in viewModelScope: it marks the state as loading, fetches up to 40 personal agreements for
 * the current query, then stores the items, flags unauthorized on a 401, or sets an error. onQuery
 * and onFilter only edit state and never start a load.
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

class WorkspaceHomeViewModel(private val repo: AgreementRepository) : ViewModel() {
    private val _state = MutableStateFlow(WorkspaceHomeState())
    val state: StateFlow<WorkspaceHomeState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // The query is read when the call is made, so the latest onQuery value is used; the
            // filter is not sent.
            repo.listAgreements(space = "personal", q = _state.value.query, limit = 40)
                .onSuccess { page -> _state.update { it.copy(loading = false, items = page.items) } }
                .onFailure { e ->
                    if (e is AppException && e.code == 401) {
                        _state.update { it.copy(loading = false, unauthorized = true) }
                    } else {
                        // A failure that is not an AppException, or an AppException with a null
                        // message, shows the fixed fallback text.
                        _state.update { it.copy(loading = false, error = (e as? AppException)?.message ?: "加载失败") }
                    }
                }
        }
    }

    fun onQuery(v: String) = _state.update { it.copy(query = v) }
    fun onFilter(f: String) = _state.update { it.copy(filter = f) }
}
