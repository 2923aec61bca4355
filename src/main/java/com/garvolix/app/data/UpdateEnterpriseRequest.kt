package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * PATCH body: a null field is left unchanged.
 */
@Serializable
data class UpdateEnterpriseRequest(
    val companyName: String? = null,
    val sealName: String? = null,
)
