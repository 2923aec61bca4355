/*
 * Serializable holder for a single status string, read through kotlinx.serialization.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GuestDeclineResponse(val status: String)
