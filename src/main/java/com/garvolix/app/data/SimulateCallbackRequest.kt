/*
 * Serializable request with a result string; providerTxnId defaults to null when omitted.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SimulateCallbackRequest(
    val result: String,
    val providerTxnId: String? = null
)
