/*
 * Serializable pending-participant record; every field has a default, and the masked phone is
 * non-nullable, unlike the view class.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListeningPendingParticipant(
    val participantKey: String = "",
    val name: String = "",
    val role: String = "",
    val isRecorder: Boolean = false,
    val boundPhoneMasked: String = ""
)
