/*
 * Keeps a feedback form in one state flow, capping each field's length as it is typed. Submitting
 * checks the content first, then moves the state through submitting to either success or an inline
 * error, and the typed input stays either way.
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
 * 意见/改进建议 ViewModel。
 *
 *   - onCategory / onContent / onContact：表单输入（内容 1000 字、联系方式 100 字上限）。
 *   - submit()：校验内容 ≥ 4 字 → 提交反馈。成功切 success；
 *     失败展示 inline error，输入保留。
 */
class FeedbackViewModel(
    private val repo: ReceiptRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(FeedbackUiState())
    val state: StateFlow<FeedbackUiState> = _state.asStateFlow()

    fun onCategory(v: String) = _state.update { it.copy(category = v) }
    /**
     * Editing the content clears any validation or submit error. take keeps only the first 1000
     * characters of longer input.
     */
    fun onContent(v: String) = _state.update { it.copy(content = v.take(1000), error = null) }
    fun onContact(v: String) = _state.update { it.copy(contact = v.take(100)) }

    fun submit() {
        // The snapshot is taken before launch, so the request sends the fields as they were when
        // submit was called.
        val s = _state.value
        // inline 校验：内容去掉首尾空白后至少 4 个字
        if (s.content.trim().length < 4) {
            _state.update { it.copy(error = "请用至少 4 个字说说遇到的情况") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(submitting = true, error = null) }
            repo.submitFeedback(
                category = s.category,
                content = s.content,
                contact = s.contact,
                appVersion = "0.9.2-A11",
            ).onSuccess {
                _state.update { it.copy(submitting = false, success = true) }
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        submitting = false,
                        error = (e as? AppException)?.message ?: "提交失败，请稍后重试",
                    )
                }
            }
        }
    }
}
