/*
 * Serializable request with a required action; approval reference, signature data and note default
 * to null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseAdvanceRequest(
    val action: String,
    val approvalRef: String? = null,
    val signatureData: String? = null,
    val note: String? = null,
)
