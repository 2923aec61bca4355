/*
 * Wraps one seal view, and decoding fills in a default view when the seal field is absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseSealResponse(
    val seal: EnterpriseSealView = EnterpriseSealView(),
)
