/*
 * Declares a serializable error body with three optional fields.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so an empty JSON object still decodes.
 */
@Serializable
data class ApiErrorBody(val error: String? = null, val message: String? = null, val retryAfterSec: Int? = null)
