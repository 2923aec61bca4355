/*
 * Keeps the invoice center screen's state in one StateFlow and fills it from repository calls for
 * invoice titles, orders and invoices. load fetches all three lists at the same time, works out a
 * service state from their errors, and picks again a valid title, paid order and invoice type.
 * Saving or deleting a title, issuing an invoice and red-flushing an invoice each set busy, call
 * the repository, and record a message or an error. On success each one then calls load without
 * the spinner. Editing a title only prefills the form, because saving always creates a new title;
 * the old one is deleted afterwards only when deleteOldAfterSave is set.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AppException
import com.garvolix.app.data.CommercialRepository
import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.CommercialRules.CommercialServiceState
import com.garvolix.app.data.CreateInvoiceTitleRequest
import com.garvolix.app.data.InvoiceTitle
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class InvoiceCenterViewModel(private val repo: CommercialRepository) : ViewModel() {

    /**
     * All writes go through update, which may run its block more than once when coroutines write
     * at the same time, so the blocks here only copy state and have no side effects.
     */
    private val _state = MutableStateFlow(InvoiceCenterUiState())
    val state: StateFlow<InvoiceCenterUiState> = _state.asStateFlow()

    /** 以 block 原子更新界面状态。 */
    fun set(block: (InvoiceCenterUiState) -> InvoiceCenterUiState) {
        // The UI changes form fields through this. The block must be a pure copy, because update
        // can retry it.
        _state.update(block)
    }

    /**
     * The spinner shows only on a screen with no titles and no invoices, so a refresh after an
     * action never blanks lists that are already shown.
     */
    fun load(showSpinner: Boolean = true) {
        viewModelScope.launch {
            // On a first load with empty lists, loading becomes true. Any call with
            // showSpinner=false, or any load once data exists, keeps it false. The old error is
            // cleared in both cases.
            _state.update { it.copy(loading = showSpinner && it.titles.isEmpty() && it.invoices.isEmpty(), error = null) }

            // The three requests run at the same time inside the launched coroutine. Their Result
            // values are read below with exceptionOrNull and getOrNull, so one failed list is
            // carried as a value and the other two are still used.
            val titlesDef = async { repo.listInvoiceTitles() }
            val ordersDef = async { repo.listOrders() }
            val invoicesDef = async { repo.listInvoices() }

            val titlesRes = titlesDef.await()
            val ordersRes = ordersDef.await()
            val invoicesRes = invoicesDef.await()

            // 由错误推导发票服务状态：无错误为 ENABLED，任一错误判定为未开通则 DISABLED，否则 UNKNOWN
            val firstError = titlesRes.exceptionOrNull() ?: ordersRes.exceptionOrNull() ?: invoicesRes.exceptionOrNull()
            // Only AppException failures are classified. One DISABLED verdict from any call wins
            // over the rest. For example, if titles succeed, orders fail with a code judged
            // DISABLED and invoices fail with another code, the state is DISABLED.
            val invoiceServiceState = listOfNotNull(
                titlesRes.exceptionOrNull() as? AppException,
                ordersRes.exceptionOrNull() as? AppException,
                invoicesRes.exceptionOrNull() as? AppException
            ).let { errs ->
                when {
                    errs.isEmpty() -> CommercialServiceState.ENABLED
                    errs.any { CommercialRules.serviceStateFromError(it.code, it.errorCode) == CommercialServiceState.DISABLED } ->
                        CommercialServiceState.DISABLED
                    else -> CommercialServiceState.UNKNOWN
                }
            }

            // A list whose request failed is replaced by an empty list, so stale data from an
            // earlier load is not kept. Only the first failure's message, in the order titles,
            // orders, invoices, becomes error.
            _state.update { current ->
                val titles = titlesRes.getOrNull().orEmpty()
                // All orders are stored for display, but only the paid subset with a positive
                // amount can be selected.
                val orders = ordersRes.getOrNull().orEmpty()
                // 只允许选择 paid 订单
                val paid = orders.filter { it.status.equals("paid", ignoreCase = true) && it.amountCents > 0 }
                // 自动选中有效选项
                val chosenTitleId = titles.find { it.id == current.selectedTitleId }?.id
                    ?: titles.firstOrNull { it.isDefault }?.id
                    ?: titles.firstOrNull()?.id.orEmpty()
                // The title is chosen in this order: the previous selection if it is still in the
                // list, then the default title, then the first title, otherwise an empty id. With
                // an empty id the type falls back to "personal". The order selection works the
                // same way, but only over paid orders.
                val chosenTitleType = titles.find { it.id == chosenTitleId }?.resolvedType() ?: "personal"

                current.copy(
                    loading = false,
                    titles = titles,
                    orders = orders,
                    invoices = invoicesRes.getOrNull().orEmpty(),
                    selectedTitleId = chosenTitleId,
                    selectedOrderId = paid.find { it.id == current.selectedOrderId }?.id
                        ?: paid.firstOrNull()?.id.orEmpty(),
                    selectedInvoiceType = if (!CommercialRules.canIssueInvoiceType(chosenTitleType, current.selectedInvoiceType)) {
                        "electronic_normal"
                    } else {
                        // The previous invoice type is kept only when canIssueInvoiceType accepts
                        // it for the chosen title's type. Otherwise it resets to
                        // "electronic_normal".
                        current.selectedInvoiceType
                    },
                    serviceState = invoiceServiceState,
                    error = (firstError as? AppException)?.message ?: firstError?.message
                )
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 切换抬头类型；切换为个人时清空企业专属字段
    // ─────────────────────────────────────────────────────────────────────
    fun switchFormType(type: String) {
        // Any value other than "personal" turns the form into "company". Switching to company
        // keeps whatever was typed in the company fields. Both branches clear the three validation
        // errors.
        _state.update { current ->
            if (type == "personal") {
                current.copy(
                    formType = "personal",
                    formTaxNo = "",
                    formAddress = "",
                    formPhone = "",
                    formBankName = "",
                    formBankAccount = "",
                    nameError = null, taxNoError = null, emailError = null
                )
            } else {
                current.copy(
                    formType = "company",
                    nameError = null, taxNoError = null, emailError = null
                )
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 保存发票抬头（新建；编辑且需删除旧抬头时随后删除原抬头）
    // ─────────────────────────────────────────────────────────────────────
    fun saveTitle() {
        // The request is built from this snapshot, so form edits made while the request is pending
        // do not change what is sent.
        val current = _state.value
        val v = CommercialRules.validateInvoiceTitleInput(
            current.formType,
            current.formName,
            current.formTaxNo,
            current.formEmail
        )
        // A validation failure only shows the field errors. No request is sent and busy is left
        // unchanged.
        if (!v.valid) {
            _state.update {
                it.copy(
                    nameError = v.nameError,
                    taxNoError = v.taxNoError,
                    emailError = v.emailError
                )
            }
            return
        }

        // The form's "company" type is sent as kind "enterprise".
        val isCompany = current.formType == "company"
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null, nameError = null, taxNoError = null, emailError = null) }
            // A personal title sends every company-only field as null. A company title sends blank
            // optional fields as null and trims and uppercases the tax number, so " 91ab " becomes
            // "91AB".
            val result = repo.createInvoiceTitle(
                CreateInvoiceTitleRequest(
                    kind = if (isCompany) "enterprise" else "personal",
                    name = current.formName.trim(),
                    taxNo = if (isCompany) current.formTaxNo.trim().uppercase() else null,
                    email = current.formEmail.trim(),
                    address = if (isCompany) current.formAddress.trim().ifBlank { null } else null,
                    phoneNum = if (isCompany) current.formPhone.trim().ifBlank { null } else null,
                    bankName = if (isCompany) current.formBankName.trim().ifBlank { null } else null,
                    bankAccount = if (isCompany) current.formBankAccount.trim().ifBlank { null } else null,
                    isDefault = current.formIsDefault
                )
            )
            if (result.isSuccess) {
                val created = result.getOrThrow()
                // These two values are read from the live state after the create call returns, not
                // from the snapshot. A cancelEditTitle made in the meantime therefore stops the
                // old title from being deleted.
                val editingId = _state.value.editingTitleId
                val shouldDeleteOld = _state.value.deleteOldAfterSave
                // If the resolved title has a blank id, the earlier selection is kept.
                val createdTitle = created.resolved()

                // On success the form is cleared and edit mode ends. The message depends on
                // whether an existing title was being edited.
                _state.update { st ->
                    st.copy(
                        busy = false,
                        selectedTitleId = createdTitle.id.ifBlank { st.selectedTitleId },
                        formName = "",
                        formTaxNo = "",
                        formEmail = "",
                        formAddress = "",
                        formPhone = "",
                        formBankName = "",
                        formBankAccount = "",
                        formIsDefault = false,
                        editingTitleId = null,
                        editingMaskedHint = null,
                        deleteOldAfterSave = false,
                        message = if (editingId != null) {
                            "已按脱敏信息新建发票抬头（原抬头保留；服务端无 update 接口）"
                        } else {
                            created.message ?: "发票抬头已保存（脱敏展示）"
                        }
                    )
                }

                // Deletion runs only after the new title was created, so a failed create never
                // removes the old one. A failed delete is still reported through `message`,
                // because the new title does exist.
                if (editingId != null && shouldDeleteOld) {
                    val del = repo.deleteInvoiceTitle(editingId)
                    // Both outcomes overwrite the message set just above.
                    if (del.isSuccess) {
                        _state.update { st ->
                            st.copy(message = "已新建发票抬头并删除原抬头（软删除）")
                        }
                    } else {
                        _state.update { st ->
                            st.copy(
                                message = "已新建发票抬头；原抬头未删除：${(del.exceptionOrNull() as? AppException)?.message ?: "删除失败"}"
                            )
                        }
                    }
                }

                // load checks the selected title id against the fresh list, so a deleted old title
                // cannot stay selected.
                load(showSpinner = false)
            } else {
                // On failure the form keeps its contents, so the user can retry.
                _state.update {
                    it.copy(
                        busy = false,
                        error = (result.exceptionOrNull() as? AppException)?.message ?: "保存抬头失败"
                    )
                }
            }
        }
    }

    /** 编辑入口：按脱敏信息预填表单，并记录被编辑的抬头。 */
    fun beginEditTitle(title: InvoiceTitle) {
        // Only masked data is available for an existing title. The name is kept, while the tax
        // number and email are cleared and must be typed again. Both "company" and "enterprise"
        // map to the company form.
        _state.update {
            it.copy(
                editingTitleId = title.id,
                editingMaskedHint = CommercialRules.maskedTitleEditHint(title),
                deleteOldAfterSave = false,
                formType = if (title.resolvedType() == "company" || title.resolvedType() == "enterprise") {
                    "company"
                } else {
                    "personal"
                },
                formName = title.name,
                formTaxNo = "",
                formEmail = "",
                nameError = null,
                taxNoError = null,
                emailError = null,
                error = null,
                message = null
            )
        }
    }

    /**
     * The name and type prefilled by beginEditTitle stay in the form. Only the edit markers and
     * the re-entered sensitive fields are reset.
     */
    fun cancelEditTitle() {
        _state.update {
            it.copy(
                editingTitleId = null,
                editingMaskedHint = null,
                deleteOldAfterSave = false,
                formTaxNo = "",
                formEmail = ""
            )
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 删除发票抬头
    // ─────────────────────────────────────────────────────────────────────
    fun deleteTitle(id: String) {
        // After a successful delete, load replaces the selection if the deleted title was the
        // selected one.
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.deleteInvoiceTitle(id).fold(
                onSuccess = {
                    _state.update { it.copy(busy = false, message = "发票抬头已删除") }
                    load(showSpinner = false)
                },
                onFailure = { e ->
                    _state.update {
                        it.copy(busy = false, error = (e as? AppException)?.message ?: "删除抬头失败")
                    }
                }
            )
        }
    }

    /** 选中开票抬头；抬头不支持当前发票类型时回退为电子普通发票。 */
    fun selectTitleForInvoice(title: InvoiceTitle) {
        // The previous error is cleared, so a type error from issueInvoice disappears once a
        // suitable title is picked.
        _state.update {
            it.copy(
                selectedTitleId = title.id,
                selectedInvoiceType = if (!CommercialRules.canIssueInvoiceType(title.resolvedType(), it.selectedInvoiceType)) {
                    "electronic_normal"
                } else {
                    it.selectedInvoiceType
                },
                error = null
            )
        }
    }

    fun issueInvoice() {
        // The guards run in this order: service state, then order, then title, then type. Each one
        // sets an error and returns without setting busy or making a request.
        if (_state.value.serviceState == CommercialServiceState.DISABLED) {
            _state.update {
                it.copy(
                    error = "发票服务未开通：未接真实税务/发票 provider；模拟数电票仅 dev/test。"
                )
            }
            return
        }
        // The request uses this snapshot of the order id, title id and invoice type.
        val s = _state.value
        if (s.selectedOrderId.isBlank()) {
            _state.update { it.copy(error = "请先选择一笔已支付的服务费订单") }
            return
        }
        // The title must still be in the loaded list. An empty selectedTitleId finds nothing.
        val title = s.titles.find { it.id == s.selectedTitleId }
        if (title == null) {
            _state.update { it.copy(error = "请先新建或选择一个发票抬头") }
            return
        }
        if (!CommercialRules.canIssueInvoiceType(title.resolvedType(), s.selectedInvoiceType)) {
            _state.update {
                it.copy(
                    error = "自然人禁开专票：增值税专用发票仅限企业抬头（M2），个人抬头仅可申请电子普通发票。"
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            val result = repo.createInvoice(s.selectedOrderId, title.id, s.selectedInvoiceType)
            if (result.isSuccess) {
                val response = result.getOrThrow()
                // When the server sends no message, the fallback shows the invoice number, or a
                // placeholder if that number is blank.
                val invoice = response.resolved()
                _state.update {
                    it.copy(
                        busy = false,
                        message = response.message
                            ?: "已开具模拟数电票（票号：${invoice.invoiceNo.ifBlank { "已生成" }}）"
                    )
                }
                load(showSpinner = false)
            } else {
                // Only an AppException that isInvoiceUnconfigured accepts turns the service
                // DISABLED. After that, the first guard blocks further issueInvoice calls until
                // load sets the state again.
                val ex = result.exceptionOrNull() as? AppException
                _state.update {
                    it.copy(
                        busy = false,
                        serviceState = if (ex != null &&
                            CommercialRules.isInvoiceUnconfigured(ex.code, ex.errorCode)
                        ) CommercialServiceState.DISABLED else it.serviceState,
                        error = ex?.message ?: "申请数电票失败"
                    )
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 红冲发票
    // ─────────────────────────────────────────────────────────────────────
    fun redFlushInvoice(invoiceId: String, reason: String) {
        val trimmed = reason.trim()
        // The length is counted after trimming, so " a " becomes "a" with length 1 and is
        // rejected.
        if (trimmed.length < 2) {
            _state.update { it.copy(error = "请填写红冲原因（至少 2 个字）") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            // The trimmed reason is the one sent. On success the lists are reloaded without the
            // spinner.
            repo.redFlushInvoice(invoiceId, trimmed).fold(
                onSuccess = { redFlushResult ->
                    _state.update {
                        it.copy(
                            busy = false,
                            message = redFlushResult.message
                                ?: "已申请红冲；如需重开请重新提交开票申请"
                        )
                    }
                    load(showSpinner = false)
                },
                onFailure = { e ->
                    _state.update {
                        it.copy(busy = false, error = (e as? AppException)?.message ?: "申请红冲失败")
                    }
                }
            )
        }
    }
}
