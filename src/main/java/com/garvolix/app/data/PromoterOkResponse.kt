/*
 * Decodes a promoter call result: success and unbound flags plus an optional message.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoterOkResponse(
    val ok: Boolean = true,
    val unbound: Boolean = false,
    val message: String? = null,
)
