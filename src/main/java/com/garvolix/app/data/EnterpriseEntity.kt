package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * The bound enterprise as the profile and GET/PATCH /enterprise return it. Every field has a
 * default; a missing company name means no enterprise is bound, and a missing verified flag reads
 * as unverified.
 */
@Serializable
data class EnterpriseEntity(
    val id: String = "",
    val companyName: String? = null,
    val sealName: String? = null,
    val verified: Boolean? = null,
)
