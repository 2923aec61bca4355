/*
 * Holds one decoded confirmation record, keeping the facts snapshot as raw JSON.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Defaults let decoding succeed when any key is absent.
 */
@Serializable
data class B2bPocConfirmationView(
    val enterpriseId: String = "",
    val actorPhoneMasked: String? = null,
    val actorRole: String = "",
    val action: String = "",
    val note: String? = null,
    val at: String? = null,
    val factsSnapshot: JsonObject = JsonObject(emptyMap()),
)
