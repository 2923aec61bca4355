package com.garvolix.app.data

import kotlinx.serialization.Serializable

/** Appeal row. */
@Serializable
data class CertAppealView(
    val id: String = "",
    val status: String = "",
    val reason: String = "",
    val reviewNote: String? = null,
    val createdAt: String? = null,
    val reviewedAt: String? = null,
)
