/*
 * Holds one completed listening record for kotlinx.serialization.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks a field decodes to an empty string, null or
 * false instead of failing.
 */
@Serializable
data class CompletedListeningItem(
    val agreementId: String = "",
    val title: String = "",
    val status: String = "",
    val space: String = "",
    val docKind: String = "",
    val completedAt: String? = null,
    val updatedAt: String? = null,
    val participantKey: String = "",
    val participantName: String = "",
    val role: String = "",
    val evidenceSha256: String? = null,
    val proofReady: Boolean = false,
)
