/*
 * Models one message as an immutable value that can be serialized.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys; a missing space becomes
 * "personal".
 */
@Serializable
data class Message(
    val id: String = "",
    val space: String = "personal",
    val kind: String? = null,
    val title: String = "",
    val summary: String = "",
    val body: String? = null,
    val targetType: String? = null,
    val targetId: String? = null,
    val isRead: Boolean = false,
    val createdAt: String? = null,
)
