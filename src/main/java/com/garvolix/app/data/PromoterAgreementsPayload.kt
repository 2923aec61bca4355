package com.garvolix.app.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Every flag is always written, even when it still holds its default value.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PromoterAgreementsPayload(
    @EncodeDefault val serviceAgreement: Boolean = false,
    @EncodeDefault val commissionRules: Boolean = false,
    @EncodeDefault val dataPrivacy: Boolean = false,
    @EncodeDefault val adCompliance: Boolean = false,
)
