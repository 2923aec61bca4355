/*
 * Immutable screen state holding the event list and selected event, loading and busy flags, error
 * and message text, and recipient form inputs.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.AiSignoffEventView

/**
 * The defaults give the initial state: loading is true, nothing is selected, the text inputs are
 * empty, and eventType starts as "procurement_gate".
 */
data class AiSignoffState(
    val loading: Boolean = true,
    val events: List<AiSignoffEventView> = emptyList(),
    val selected: AiSignoffEventView? = null,
    val loadError: String? = null,
    val error: String? = null,
    val message: String? = null,
    val busy: Boolean = false,
    val recipientPhone: String = "",
    val recipientName: String = "",
    val reservation: String = "",
    val eventType: String = "procurement_gate"
)
