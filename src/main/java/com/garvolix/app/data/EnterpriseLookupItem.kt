package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * One registered enterprise found by USCC or name; a blank id can't be linked.
 */
@Serializable
data class EnterpriseLookupItem(
    val id: String = "",
    val companyName: String = "",
    val usccMasked: String = "",
)
