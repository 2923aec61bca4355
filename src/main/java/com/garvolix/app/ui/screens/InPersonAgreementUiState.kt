/*
 * Immutable state for an in-person agreement screen, holding the invitation preview, the entered
 * name and phone, consent, an error message and resulting evidence.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.AgreementInvitationPreview
import com.garvolix.app.data.EvidenceInfo

/**
 * Defaults model the first load: loading is true, every other flag is false, and nothing is filled
 * in.
 */
data class InPersonAgreementUiState(
    val loading: Boolean = true,
    val preview: AgreementInvitationPreview? = null,
    val name: String = "",
    val phone: String = "",
    val agreed: Boolean = false,
    val submitting: Boolean = false,
    val error: String? = null,
    val used: Boolean = false,
    val declined: Boolean = false,
    val guestConfirmed: Boolean = false,
    val completed: Boolean = false,
    val evidence: EvidenceInfo? = null,
)
