package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode as an empty enterprise view or empty
 * lists.
 */
@Serializable
/**
 * Snapshot de l'entreprise avec ses membres / autorisations / liens contreparties / seals.
 */
data class EnterpriseMeResponse(
    val enterprise: EnterpriseStateView = EnterpriseStateView(),
    val members: List<EnterpriseMemberView> = emptyList(),
    val authorizations: List<EnterpriseAuthorizationView> = emptyList(),
    val counterpartyLinks: List<EnterpriseCounterpartyLinkView> = emptyList(),
    val seals: List<EnterpriseSealView> = emptyList(),
)
