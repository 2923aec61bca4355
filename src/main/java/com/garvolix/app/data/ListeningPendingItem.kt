/*
 * Holds one agreement's entry in a pending list: agreement details, the viewer's own participant
 * entry, viewer and agreement-wide record counts, and the pending records.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any field;
 * missing timestamps become null and a missing role becomes participant.
 */
@Serializable
data class ListeningPendingItem(
    val agreementId: String = "",
    val title: String = "",
    val status: String = "",
    val space: String = "",
    val docKind: String = "",
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val viewerRole: String = "participant",
    val myParticipant: ListeningPendingParticipant = ListeningPendingParticipant(),
    val myPendingCount: Int = 0,
    val myConfirmedCount: Int = 0,
    val myRecordCount: Int = 0,
    val agreementPendingCount: Int = 0,
    val agreementRecordCount: Int = 0,
    val allConfirmed: Boolean = false,
    val pendingRecords: List<ListeningPendingRecord> = emptyList()
)
