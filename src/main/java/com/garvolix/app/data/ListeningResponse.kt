/*
 * Decoded listening data for one agreement; every field has a default, so kotlinx decoding accepts
 * JSON with missing keys.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListeningResponse(
    val agreementId: String = "",
    val listening: ListeningChainView = ListeningChainView(),
    val viewer: ListeningViewer? = null,
)
