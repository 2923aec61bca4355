/*
 * Serializable record of one actor's action on a numbered version.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class ListeningConfirmationView(
    val actorName: String = "",
    val actorPhoneMasked: String? = null,
    val action: String = "",
    val versionIndex: Int = 0,
    val rejectionReason: String? = null,
    val at: String? = null
)
