/*
 * Pairs an agreement with optional evidence, which is null when omitted.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseAdvanceResponse(
    val agreement: Agreement,
    val evidence: EvidenceInfo? = null,
)
