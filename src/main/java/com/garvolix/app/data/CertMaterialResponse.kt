/*
 * Serializable wrapper for one CertMaterialView plus a notice, where absent fields fall back to
 * defaults.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CertMaterialResponse(
    val material: CertMaterialView = CertMaterialView(),
    val notice: String = "",
)
