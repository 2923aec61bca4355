/*
 * Serializable account-deletion request holding one required confirmation string with no default.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountRequest(val confirmation: String)
