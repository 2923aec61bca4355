/*
 * Request body for an enterprise certification submission, serialized through
 * kotlinx.serialization.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Only companyName and uscc are required; the other fields default to null.
 */
@Serializable
data class EnterpriseCertSubmitRequest(
    val companyName: String,
    val uscc: String,
    val legalRepName: String? = null,
    val authorizedSignerName: String? = null,
    val materialIds: List<String>? = null,
    val declarationAccepted: Boolean? = null
)
