/*
 * Serializable tag for an utterance's source: own words or relayed, each with a Chinese label.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class UtteranceSource(val label: String) {
    ORIGINAL("本人原话"),
    RELAYED("转述");
}
