/*
 * Serializable record of one stored certificate material item; every field has a default, so
 * absent keys still decode.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CertMaterialSnapshot(
    val id: String = "",
    val kind: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0L,
    val createdAt: String? = null,
)
