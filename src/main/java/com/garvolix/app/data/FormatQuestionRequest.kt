/*
 * Serializable payload holding one question string, for encoding with kotlinx.serialization.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FormatQuestionRequest(val question: String)
