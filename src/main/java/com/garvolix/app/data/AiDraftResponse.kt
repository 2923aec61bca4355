/*
 * Serializable draft reply; when kind or result is missing, decoding falls back to "draft" and a
 * default-constructed AiDraftResult.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AiDraftResponse(
    val kind: String = "draft",
    val result: AiDraftResult = AiDraftResult()
)
