/*
 * Serializable user profile holding phone, names, identity level, active space and role, and
 * display settings, all as plain strings and booleans.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates absent keys.
 */
@Serializable
data class UserProfile(
    val phone: String = "",
    val maskedPhone: String = "",
    val alias: String = "",
    val realName: String = "",
    val identityLevel: String = "basic",
    val activeSpace: String = "personal",
    val activeEnterpriseRole: String = "business",
    val fontScale: String = "NORMAL",
    val themeMode: String = "AUTO",
    val ttsEnabled: Boolean = false,
    val discloseRealName: Boolean = false
)
