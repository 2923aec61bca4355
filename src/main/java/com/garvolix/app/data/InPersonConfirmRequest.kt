/*
 * Serializable payload needing name and agreed, with phone defaulting to null and
 * declarationVersion to a fixed string.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InPersonConfirmRequest(
    val name: String,
    val phone: String? = null,
    val declarationVersion: String = "M5-IN-PERSON-v1",
    val agreed: Boolean,
)
