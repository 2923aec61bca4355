/*
 * Serializable reply with an optional refund request and message, each null when absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RefundRequestResponse(
    val refundRequest: RefundRequestView? = null,
    val message: String? = null,
)
