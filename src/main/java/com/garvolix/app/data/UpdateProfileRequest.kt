/*
 * Carries profile settings as a kotlinx-serializable data class; every field is nullable and
 * defaults to null, so callers can set any subset.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val alias: String? = null,
    val realName: String? = null,
    val identityLevel: String? = null,
    val activeSpace: String? = null,
    val activeEnterpriseRole: String? = null,
    val fontScale: String? = null,
    val themeMode: String? = null,
    val ttsEnabled: Boolean? = null,
    val discloseRealName: Boolean? = null
)
