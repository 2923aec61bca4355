/*
 * Describes one format template as a serializable value with every field defaulted.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding skip absent fields.
 */
@Serializable
data class FormatTemplateView(
    val id: String = "",
    val templateKey: String = "",
    val type: String = "",
    val title: String = "",
    val version: String = "",
    val body: String = "",
    val keyItems: List<String> = emptyList(),
    val legalReviewFlag: Boolean = false
)
