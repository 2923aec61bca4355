/*
 * Serializable wrapper around one EnterpriseRequestView, using a default-constructed view when the
 * field is missing.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseRequestResponse(
    val request: EnterpriseRequestView = EnterpriseRequestView()
)
