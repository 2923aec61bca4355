/*
 * Holds one concession option as an immutable data class of text fields plus a material-change
 * flag, which kotlinx.serialization can encode and decode.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each key as optional: a missing key yields an
 * empty string, "initiator", "normal" or false.
 */
@Serializable
data class AiConcessionOption(
    val optionId: String = "",
    val label: String = "",
    val title: String = "",
    val typeCode: String = "",
    val proposedText: String = "",
    val diffSummary: String = "",
    val viewParty: String = "initiator",
    val concessionParty: String = "",
    val beneficiary: String = "",
    val costBearer: String = "",
    val counterpartyGets: String = "",
    val myRiskOrCost: String = "",
    val legalHint: String = "",
    val whyMayClose: String = "",
    val materialChange: Boolean = false,
    val riskLevel: String = "normal"
)
