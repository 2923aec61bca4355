package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Bundle legali: versioni e testi di termini, privacy e informativa AI.
 */
@Serializable
data class LegalBundle(
    val versions: LegalVersions = LegalVersions(),
    val terms: LegalDoc = LegalDoc(),
    val privacy: LegalDoc = LegalDoc(),
    val aiNotice: LegalDoc = LegalDoc(),
)
