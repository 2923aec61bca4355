package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Response payload carrying a signed URL for certificate material.
 */
@Serializable
data class CertMaterialSignedUrlResponse(
    val url: String = "",
    val path: String = "",
    val expiresAt: String? = null,
    val ttlSeconds: Int = 300,
)
