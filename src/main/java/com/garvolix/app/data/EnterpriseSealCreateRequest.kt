/*
 * Names a seal to create; a missing sealType decodes as registered.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseSealCreateRequest(
    val sealName: String,
    val sealType: String = "registered"
)
