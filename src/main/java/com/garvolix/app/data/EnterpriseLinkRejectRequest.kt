/*
 * Serializable reject-link body whose reason falls back to a fixed default text when not supplied.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseLinkRejectRequest(
    val reason: String = "企业拒绝关联"
)
