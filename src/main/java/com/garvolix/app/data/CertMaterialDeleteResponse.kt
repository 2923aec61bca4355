/*
 * Serializable response data whose fields all have defaults, so keys missing from the input still
 * decode.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CertMaterialDeleteResponse(
    val ok: Boolean = false,
    val status: String = "",
    val physicalDelete: Boolean = false,
    val notice: String = "",
)
