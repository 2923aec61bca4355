/*
 * Serializable request body carrying one keyItem string, which has no default and so is required.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FormatItemConfirmRequest(
    val keyItem: String,
)
