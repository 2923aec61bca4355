package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * PUT body of the enterprise profile; optional fields default to null.
 */
@Serializable
data class EnterpriseProfileRequest(
    val companyName: String,
    val sealName: String? = null,
)
