/*
 * Holds one serializable record linking a target's final value to its source record keys, with
 * defaults on every field so missing JSON keys still decode.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * conflictVersions keeps raw JsonElement entries, so each keeps its incoming JSON shape.
 */
@Serializable
data class ListeningSourceView(
    val sourceKey: String = "",
    val targetType: String = "",
    val targetKey: String = "",
    val finalValue: String = "",
    val sourceRecordKeys: List<String> = emptyList(),
    val derivation: String = "",
    val status: String = "",
    val nonCoreLabel: String? = null,
    val conflictVersions: List<JsonElement> = emptyList(),
)
