/*
 * Describes one stored material record as a serializable value, with its timestamps kept as
 * nullable strings.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key, and status then becomes
 * active.
 */
@Serializable
data class CertMaterialView(
    val id: String = "",
    val enterpriseId: String = "",
    val kind: String = "",
    val originalName: String = "",
    val mimeType: String = "",
    val sizeBytes: Long = 0,
    val sha256: String = "",
    val status: String = "active",
    val createdAt: String? = null,
    val supersededAt: String? = null,
    val deletedAt: String? = null,
)
