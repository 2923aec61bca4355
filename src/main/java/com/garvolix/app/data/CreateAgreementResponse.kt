/*
 * Serializable response that pairs a created agreement with its string identifier.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateAgreementResponse(
    val agreement: Agreement,
    val agreementId: String
)
