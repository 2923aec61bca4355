/*
 * Serializable record of one saved text version; every field has a default, so input missing any
 * key still decodes.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListeningVersionView(
    val versionIndex: Int = 0,
    val text: String = "",
    val savedByName: String? = null,
    val createdAt: String? = null,
)
