/*
 * Holds a serializable reference made of an optional record id, a label and a confirmation flag.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MethodSourceRef(
    val recordId: String?,
    val label: String,
    val confirmedBySpeaker: Boolean,
)
