/*
 * Serializable billing reply where ok defaults to true and status and message may be null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BillingOkResponse(
    val ok: Boolean = true,
    val status: String? = null,
    val message: String? = null
)
