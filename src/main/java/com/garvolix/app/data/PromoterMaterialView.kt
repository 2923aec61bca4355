/*
 * Carries one promoter material item, such as share copy, an install link and a risk notice.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to defaults, which are empty strings except for adLabel.
 */
@Serializable
data class PromoterMaterialView(
    val materialCode: String = "",
    val type: String = "",
    val adLabel: String = "广告",
    val promoterCode: String = "",
    val title: String = "",
    val installShortUrl: String = "",
    val copyText: String = "",
    val riskNotice: String = "",
)
