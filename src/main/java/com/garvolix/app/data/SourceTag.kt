/*
 * Pairs a SourceKind with text; its detail lines default to an empty list.
 */
package com.garvolix.app.data

data class SourceTag(
    val kind: SourceKind,
    val text: String,
    val details: List<String> = emptyList(),
)
