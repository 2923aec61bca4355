/*
 * Serializable reply pairing one appeal view with a notice text; either field falls back to its
 * default when absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CertAppealCreateResponse(
    val appeal: CertAppealView = CertAppealView(),
    val notice: String = "",
)
