/*
 * Response body whose fields default, so either may be omitted when decoding.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseCounterpartyConfirmResponse(
    val status: String = "",
    val evidence: EvidenceInfo? = null
)
