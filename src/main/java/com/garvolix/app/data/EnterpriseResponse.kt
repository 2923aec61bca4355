/*
 * Wraps one EnterpriseEntity under the serialized field enterprise.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseResponse(
    val enterprise: EnterpriseEntity
)
