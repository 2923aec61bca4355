/*
 * Serializable participant record carrying its bound phone.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires every field except isRecorder.
 */
@Serializable
data class ListeningParticipantPayload(
    val participantKey: String,
    val name: String,
    val role: String,
    val isRecorder: Boolean = false,
    val boundPhone: String
)
