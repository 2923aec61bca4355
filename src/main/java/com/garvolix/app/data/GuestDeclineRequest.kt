/*
 * Serializable request body for declining, whose reason falls back to a preset default text.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GuestDeclineRequest(
    val reason: String = "不同意当前条款内容"
)
