/*
 * Serializable account-deletion reply; a missing deleted field decodes as false.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountResponse(
    val deleted: Boolean = false,
)
