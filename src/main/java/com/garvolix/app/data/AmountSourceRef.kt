package com.garvolix.app.data

import kotlinx.serialization.Serializable

/** Source of an amount: the record it comes from and how it was marked. */
@Serializable
data class AmountSourceRef(
    val recordId: String?,
    val label: String,
    val confirmedBySpeaker: Boolean,
    /** True when the mark was AI-inferred. */
    val fromAi: Boolean = false,
    val note: String? = null,
    val versionLabel: String? = null,
    /** Reference amount. */
    val isReference: Boolean = false,
)
