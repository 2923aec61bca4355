/*
 * Serializable body for creating a POC; only counterpartyEnterpriseId is required, the others
 * default to a fixed template key or null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class B2bPocCreateRequest(
    val counterpartyEnterpriseId: String,
    val templateKey: String = "a7-4-service-outsourcing-poc",
    val amountCents: Long? = null,
    val servicePeriod: String? = null,
    val serviceItems: List<String>? = null,
)
