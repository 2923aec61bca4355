package com.garvolix.app.data

import kotlinx.serialization.Serializable

// MARK: - Messages

@Serializable
data class MessageList(val items: List<Message> = emptyList(), val unreadCount: Int = 0)
