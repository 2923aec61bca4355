/*
 * Serializable confirmation record whose fields all have defaults, so input that omits any of them
 * still decodes.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AgreementConfirmation(
    val actorRole: String = "",
    val actorName: String? = null,
    val confirmMethod: String? = null,
    val signatureSha256: String? = null,
    val confirmedAt: String? = null,
)
