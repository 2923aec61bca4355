/*
 * Serializable refund-creation body whose optional reason defaults to null when absent from input.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateRefundRequestBody(val reason: String? = null)
