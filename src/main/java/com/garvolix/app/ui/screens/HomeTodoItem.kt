package com.garvolix.app.ui.screens

data class HomeTodoItem(
    val key: String,
    val label: String,
    val pendingCount: Int,
    val testTag: String,
)
