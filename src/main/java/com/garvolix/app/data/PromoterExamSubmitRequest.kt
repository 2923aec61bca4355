/*
 * Holds a string-to-string answers map that kotlinx.serialization can encode and decode.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Each map key holds one value, so a repeated key keeps only one answer.
 */
@Serializable
data class PromoterExamSubmitRequest(
    val answers: Map<String, String>,
)
