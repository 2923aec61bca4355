/*
 * Serializable reply; absent ok and unreadCount keys decode as false and 0.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReadAllResponse(
    val ok: Boolean = false,
    val unreadCount: Int = 0,
)
