/*
 * Serializable wrapper for a list of counterparty link views; a missing items field decodes as an
 * empty list.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseLinkListResponse(
    val items: List<EnterpriseCounterpartyLinkView> = emptyList()
)
