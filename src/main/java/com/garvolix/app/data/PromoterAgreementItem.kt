/*
 * Plain holder pairing an agreement key with its display title and summary.
 */
package com.garvolix.app.data

data class PromoterAgreementItem(
    val key: String,
    val title: String,
    val summary: String
)
