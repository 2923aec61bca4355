/*
 * Requests authorization of document kinds for a member phone; cap, expiry and counterparties
 * default to zero, null and empty.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseAuthorizationCreateRequest(
    val memberPhone: String,
    val docKinds: List<String>,
    val amountMaxCents: Long = 0L,
    val validTo: String? = null,
    val counterpartyEnterpriseIds: List<String> = emptyList(),
)
