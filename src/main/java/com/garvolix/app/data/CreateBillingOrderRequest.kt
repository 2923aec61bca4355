/*
 * Serializable billing order request with a tier key, a channel and an optional agreementId
 * defaulting to null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateBillingOrderRequest(
    val tierKey: String,
    val channel: String,
    val agreementId: String? = null
)
