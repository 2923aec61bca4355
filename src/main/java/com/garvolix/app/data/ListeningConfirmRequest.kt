/*
 * Serializable request acting on one version index, with action defaulting to confirm.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListeningConfirmRequest(
    val versionIndex: Int,
    val action: String = "confirm",
    val text: String? = null,
    val reason: String? = null,
)
