/*
 * Serializable reply with one flag; an absent ok key decodes as false.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReadMessageResponse(
    val ok: Boolean = false,
)
