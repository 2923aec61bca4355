/*
 * Serializable request pairing a display name and optional region with agreement flags.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoterApplyRequest(
    val displayName: String,
    val region: String? = null,
    val agreements: PromoterAgreementsPayload,
)
