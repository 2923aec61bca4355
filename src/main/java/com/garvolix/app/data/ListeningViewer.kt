package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Сведения о текущем пользователе: маска телефона, роль, права и счётчики записей.
 */
@Serializable
data class ListeningViewer(
    val phoneMasked: String = "",
    val phoneLast4: String = "",
    val isCreator: Boolean = false,
    val isParticipant: Boolean = false,
    val viewerRole: String = "none",
    val participantKey: String? = null,
    val participantName: String? = null,
    val participantRole: String? = null,
    val isRecorder: Boolean = false,
    val canViewAll: Boolean = false,
    val canConfirmOwn: Boolean = false,
    val myPendingCount: Int = 0,
    val myConfirmedCount: Int = 0,
    val myRecordCount: Int = 0,
)
