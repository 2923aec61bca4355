/*
 * Serializable request body that names a promoter and gives a complaint category with free-text
 * detail.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoterComplaintRequest(
    val promoterCode: String,
    val category: String,
    val detail: String,
)
