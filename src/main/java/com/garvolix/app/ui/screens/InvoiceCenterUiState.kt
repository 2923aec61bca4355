/*
 * Holds one snapshot of the invoice center screen: the loaded titles, orders and invoices, the
 * chosen order, title and invoice type, the title form's fields with per-field error texts, the
 * edit-mode fields, and general error and message texts.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.BillingOrder
import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.InvoiceTitle
import com.garvolix.app.data.InvoiceView

/**
 * As a data class, it is changed only through copy, which builds a new instance that compares by
 * value. A fresh default instance starts with loading true, busy false, empty lists and selection
 * IDs, invoice type "electronic_normal", form type "personal", and service state UNKNOWN.
 */
data class InvoiceCenterUiState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val titles: List<InvoiceTitle> = emptyList(),
    val orders: List<BillingOrder> = emptyList(),
    val invoices: List<InvoiceView> = emptyList(),
    val selectedOrderId: String = "",
    val selectedTitleId: String = "",
    val selectedInvoiceType: String = "electronic_normal",
    val formType: String = "personal",
    val formName: String = "",
    val formTaxNo: String = "",
    val formEmail: String = "",
    val formAddress: String = "",
    val formPhone: String = "",
    val formBankName: String = "",
    val formBankAccount: String = "",
    val formIsDefault: Boolean = false,
    val serviceState: CommercialRules.CommercialServiceState = CommercialRules.CommercialServiceState.UNKNOWN,
    // The title being edited, its masked tax number hint, and whether the old
    // title is deleted after saving the edit.
    val editingTitleId: String? = null,
    val editingMaskedHint: String? = null,
    val deleteOldAfterSave: Boolean = false,
    val nameError: String? = null,
    val taxNoError: String? = null,
    val emailError: String? = null,
    val error: String? = null,
    val message: String? = null,
)
