/*
 * Consent screen state: loading and submitting flags, the fetched legal bundle (null until
 * loaded), any error, and acceptance.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.LegalBundle

data class ConsentUiState(
    val loading: Boolean = true,
    val legal: LegalBundle? = null,
    val needsConsent: Boolean = false,
    val submitting: Boolean = false,
    val error: String? = null,
    val accepted: Boolean = false,
)
