package com.garvolix.app.ui.screens

import com.garvolix.app.data.Message

/** 消息页 UI 状态 */
data class MessagesUiState(
    val loading: Boolean = true,
    val unreadOnly: Boolean = false,
    val items: List<Message> = emptyList(),
    val error: String? = null,
)
