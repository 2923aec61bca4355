/*
 * Serializable confirmation body where the signature may be omitted and the declaration version
 * has a default.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SignConfirmRequest(
    val signatureData: String? = null,
    val declarationVersion: String = "AG-DECL-v2"
)
