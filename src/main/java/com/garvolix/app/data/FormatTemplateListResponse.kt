/*
 * Serializable wrapper around a list of FormatTemplateView items.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * If the items field is missing, it decodes to an empty list rather than failing.
 */
@Serializable
data class FormatTemplateListResponse(val items: List<FormatTemplateView> = emptyList())
