/*
 * Serializable request payload holding only the reason string for red flush.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RedFlushInvoiceRequest(
    val reason: String,
)
