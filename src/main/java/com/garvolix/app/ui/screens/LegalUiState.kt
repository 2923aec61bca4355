/*
 * Holds the legal-text screen state, which starts out loading with "terms" selected.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.LegalBundle

data class LegalUiState(
    val loading: Boolean = true,
    val legal: LegalBundle? = null,
    val selected: String = "terms",
    val error: String? = null,
)
