/*
 * Serializable request body carrying only the text; it has no default, so decoding fails when text
 * is absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AiDraftRequest(val text: String)
