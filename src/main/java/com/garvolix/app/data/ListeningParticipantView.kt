/*
 * Serializable participant record whose defaulted fields let decoding omit absent keys; the masked
 * phone may be null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListeningParticipantView(
    val participantKey: String = "",
    val name: String = "",
    val role: String = "",
    val isRecorder: Boolean = false,
    val boundPhoneMasked: String? = null
)
