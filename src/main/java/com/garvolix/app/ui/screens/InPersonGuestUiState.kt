/*
 * Holds the guest form's state: loading status, the invitation preview, the typed name and phone,
 * the confirmation checkbox, and the submission, error and success flags.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.InvitationPreview

data class InPersonGuestUiState(
    val loading: Boolean = true,
    val preview: InvitationPreview? = null,
    val name: String = "",
    val phone: String = "",
    val agreed: Boolean = false, // “我已阅读确认，是本人操作”
    val submitting: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
)
