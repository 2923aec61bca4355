/*
 * Serializable payload for one saved version of a record's text.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListeningVersionPayload(
    val versionIndex: Int,
    val text: String,
    val savedByName: String? = null
)
