/*
 * Serializable complaint reply; when decoded, absent fields fall back to an empty id, "open"
 * status and null texts.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoterComplaintResponse(
    val id: String = "",
    val status: String = "open",
    val message: String? = null,
    val notice: String? = null,
)
