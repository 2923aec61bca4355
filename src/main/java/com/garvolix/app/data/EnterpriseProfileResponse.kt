/*
 * Serializable wrapper holding one enterprise state; a missing enterprise field decodes to
 * EnterpriseStateView().
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseProfileResponse(
    val enterprise: EnterpriseStateView = EnterpriseStateView()
)
