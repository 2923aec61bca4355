/*
 * Serializable reply; if a field is missing, it defaults to false or LegalVersions().
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ConsentResponse(
    val ok: Boolean = false,
    val versions: LegalVersions = LegalVersions(),
)
