package com.garvolix.app.data

import kotlinx.serialization.Serializable

/** Request body for acknowledging a notice. */
@Serializable
data class EnterpriseNoticeAckRequest(val reservation: String? = null)
