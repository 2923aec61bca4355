package com.garvolix.app.ui.screens

/**
 * confirmed defaults to false, so new records start unconfirmed.
 */
data class NoticeRecord(val speaker: String, val text: String, val confirmed: Boolean = false)
