package com.garvolix.app.data

import kotlinx.serialization.Serializable

// An enterprise authorization as decoded from JSON: { id, memberPhoneMasked, docKinds,
// amountMaxCents, counterpartyEnterpriseIds, status, validFrom, validTo, acceptedAt }.
// memberPhoneMasked holds a masked phone number; amountMaxCents is an integer minor unit.
// validFrom / validTo / acceptedAt are nullable strings.
// Every field is optional: an absent field falls back to its default
// (`""` / `0` / `emptyList()` / `null`).
@Serializable
data class EnterpriseAuthorizationView(
    val id: String = "",
    val memberPhoneMasked: String? = null,
    val docKinds: List<String> = emptyList(),
    val amountMaxCents: Long = 0,
    val counterpartyEnterpriseIds: List<String> = emptyList(),
    val status: String = "",
    val validFrom: String? = null,
    val validTo: String? = null,
    val acceptedAt: String? = null,
)
