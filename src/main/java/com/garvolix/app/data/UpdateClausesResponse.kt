/*
 * Serializable wrapper around one Agreement; the field has no default, so decoding fails without
 * it.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateClausesResponse(
    val agreement: Agreement,
)
