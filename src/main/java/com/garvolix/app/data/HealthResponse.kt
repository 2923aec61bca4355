/*
 * Serializable status, service and version fields, with uptimeSec defaulting to zero when absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String,
    val service: String,
    val version: String,
    val uptimeSec: Int = 0,
)
