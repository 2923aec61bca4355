/*
 * Serializable request carrying a clause's title and text, where viewParty and amountCents may be
 * omitted.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AiConcessionRequest(
    val clauseTitle: String,
    val clauseText: String,
    val viewParty: String = "initiator",
    val amountCents: Long? = null,
)
