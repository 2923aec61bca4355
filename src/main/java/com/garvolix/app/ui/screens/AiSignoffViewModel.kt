/*
 * View model for an AI sign-off screen that keeps one `AiSignoffState` flow. `senderMode` picks
 * whether the list comes from sent sign-offs or the inbox. The UI edits form fields through `set`
 * and `select`. The actions `create`, `confirmMaterial` and `decide` each set `busy`, call the
 * repository and then store either the returned result with a message or an error text. `create`
 * and `decide` reload the list after they succeed.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AiSignoffCreateRequest
import com.garvolix.app.data.AiSignoffEventView
import com.garvolix.app.data.AppException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AiSignoffViewModel(
    private val repo: AgreementRepository,
    private val senderMode: Boolean,
) : ViewModel() {

    private val _state = MutableStateFlow(AiSignoffState())
    val state = _state.asStateFlow()

    /**
     * Set once the first fetch finishes, whether it succeeded or failed, so every later resume
     * refresh runs silently.
     */
    private var loadedOnce = false

    // After the first load, resume refreshes happen without the loading indicator.
    fun refreshOnResume() {
        load(silent = loadedOnce)
    }

    fun load(silent: Boolean = false) {
        viewModelScope.launch {
            // A silent load clears only the old error and leaves `loading` alone, so the current
            // list stays on screen without a spinner.
            _state.update { if (silent) it.copy(loadError = null) else it.copy(loading = true, loadError = null) }
            val result = if (senderMode) {
                repo.listSentAiSignoffs()
            } else {
                repo.listAiSignoffInbox()
            }
            loadedOnce = true
            result.onSuccess { r ->
                _state.update { state ->
                    val selectedId = state.selected?.id
                    // The selected event is replaced by the fresh copy with the same id. If that
                    // id is gone from the new list, the old selected object is kept rather than
                    // cleared.
                    state.copy(
                        loading = false,
                        events = r.items,
                        selected = selectedId?.let { id -> r.items.firstOrNull { it.id == id } } ?: state.selected,
                        loadError = null,
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(loading = false, loadError = (e as? AppException)?.message ?: "AI签核加载失败") }
            }
        }
    }

    fun set(block: AiSignoffState.() -> AiSignoffState) = _state.update(block)

    /**
     * Clears the reservation text so a note typed for one event is not sent with the next one.
     */
    fun select(e: AiSignoffEventView) = _state.update { it.copy(selected = e, reservation = "") }

    fun create() {
        // The form is read here, before the coroutine starts, so the request uses the values from
        // the moment `create` was called.
        val s = _state.value
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.createAiSignoff(
                AiSignoffCreateRequest(
                    eventType = s.eventType,
                    recipientPhone = s.recipientPhone.trim(),
                    recipientName = s.recipientName.trim(),
                )
            ).onSuccess {
                // Clears the recipient fields but keeps `eventType`. `load()` runs non-silently,
                // so the loading indicator shows.
                _state.update { x -> x.copy(busy = false, message = "模拟 AI 建议事件已生成（规则/模拟）", recipientPhone = "", recipientName = "") }
                load()
            }.onFailure { e ->
                _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "创建失败") }
            }
        }
    }

    fun confirmMaterial(materialId: String) {
        // Does nothing when no event is selected. `decide` works the same way.
        val ev = _state.value.selected ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            repo.confirmAiSignoffMaterial(ev.id, materialId).onSuccess { r ->
                _state.update { x -> x.copy(busy = false, selected = r.event, message = "已确认该材料（仅记录已查看/确认）") }
            }.onFailure { e ->
                _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "确认失败") }
            }
        }
    }

    fun decide(signed: Boolean) {
        val ev = _state.value.selected ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            // The reservation is trimmed, and a blank one is sent as null. The decision is sent as
            // the string "signed" or "declined".
            repo.decideAiSignoff(ev.id, if (signed) "signed" else "declined", _state.value.reservation.trim().ifBlank { null }).onSuccess { r ->
                _state.update { x -> x.copy(busy = false, selected = r.event, message = "签核事件结果已记录") }
                load()
            }.onFailure { e ->
                _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "签核失败") }
            }
        }
    }
}
