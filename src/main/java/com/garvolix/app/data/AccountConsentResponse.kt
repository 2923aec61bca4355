/*
 * Serializable consent response; missing versions or accepted fields decode to empty defaults.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountConsentResponse(
    val versions: LegalVersions = LegalVersions(),
    val accepted: Map<String, AcceptedConsent> = emptyMap(),
)
