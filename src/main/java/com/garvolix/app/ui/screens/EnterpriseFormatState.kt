/*
 * Immutable UI state for an enterprise format-document screen, holding loaded templates and
 * documents, the selected document, separate load and action errors, and form inputs.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.FormatDocView
import com.garvolix.app.data.FormatTemplateView

/**
 * Defaults give a loading state with empty lists and no selection; since every field is val,
 * updates go through copy().
 */
data class EnterpriseFormatState(
    val loading: Boolean = true,
    val templates: List<FormatTemplateView> = emptyList(),
    val docs: List<FormatDocView> = emptyList(),
    val selected: FormatDocView? = null,
    val loadError: String? = null,
    val error: String? = null,
    val message: String? = null,
    val busy: Boolean = false,
    val templateKey: String = "",
    val recipientPhone: String = "",
    val recipientName: String = "",
    val question: String = "",
)
