/*
 * Concession outcome: a block flag with an optional reason, a fairness tip, options, a provider
 * name and a disclaimer.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any of these keys still decodes.
 */
@Serializable
data class AiConcessionResult(
    val blocked: Boolean = false,
    val blockReason: String? = null,
    val fairnessTip: String? = null,
    val options: List<AiConcessionOption> = emptyList(),
    val provider: String = "local",
    val fallback: Boolean? = null,
    val disclaimer: String = "",
)
