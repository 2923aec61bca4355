/*
 * Lists five serializable source kinds, which SourceTag pairs with display text.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class SourceKind {
    ORIGINAL_CONFIRMED,
    RELAYED_CONFIRMED,
    APP_INFERRED,
    USER_INPUT,
    NEEDS_CONFIRM,
}
