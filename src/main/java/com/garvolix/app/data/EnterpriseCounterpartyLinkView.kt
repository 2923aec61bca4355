/*
 * Holds one agreement's link to a counterparty enterprise as a serializable value, with the amount
 * kept as a whole number of cents.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a field is absent, and a missing
 * status reads as "pending".
 */
@Serializable
data class EnterpriseCounterpartyLinkView(
    val id: String = "",
    val agreementId: String = "",
    val agreementTitle: String? = null,
    val docKind: String? = null,
    val amountCents: Long = 0,
    val counterpartyEnterpriseId: String? = null,
    val status: String = "pending",
    val signerPhoneMasked: String? = null,
    val rejectReason: String? = null,
    val confirmedAt: String? = null
)
