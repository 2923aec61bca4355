/*
 * Serializable reply; absent fields default to an empty authorization and false.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseAcceptResponse(
    val authorization: EnterpriseAuthorizationView = EnterpriseAuthorizationView(),
    val accepted: Boolean = false,
)
