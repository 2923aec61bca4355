/*
 * Serializable wrapper around one FormatDocView, which falls back to a default FormatDocView when
 * doc is absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FormatDocResponse(
    val doc: FormatDocView = FormatDocView(),
)
