/*
 * Serializable list of CertMaterialView items with a total and notice, where missing keys take
 * their defaults.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CertMaterialListResponse(
    val items: List<CertMaterialView> = emptyList(),
    val total: Int = 0,
    val notice: String = "",
)
