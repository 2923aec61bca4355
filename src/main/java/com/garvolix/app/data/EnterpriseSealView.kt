/*
 * Holds one serializable seal; absent fields decode to defaults: empty strings, registered type
 * and status, and not verified.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseSealView(
    val id: String = "",
    val sealName: String = "",
    val sealType: String = "registered",
    val status: String = "registered",
    val verified: Boolean = false,
)
