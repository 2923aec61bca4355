/*
 * Holds two viewer phone strings, each empty when missing from decoded data.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListeningPendingViewer(
    val phoneMasked: String = "",
    val phoneLast4: String = ""
)
