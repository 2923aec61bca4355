/*
 * Serializable wrapper for one counterparty link; a missing link field decodes as a
 * default-constructed view.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseLinkResponse(
    val link: EnterpriseCounterpartyLinkView = EnterpriseCounterpartyLinkView()
)
