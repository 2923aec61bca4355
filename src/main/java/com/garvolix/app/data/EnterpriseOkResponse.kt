package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * A body without "ok" decodes as success.
 */
@Serializable
data class EnterpriseOkResponse(
    val ok: Boolean = true,
)
