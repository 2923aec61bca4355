/*
 * Serializable record pairing two enterprise ids with an invitation status and optional acceptance
 * details.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to these defaults: status pending_accept and null
 * acceptance fields.
 */
@Serializable
data class B2bPocRelationshipView(
    val initiatorEnterpriseId: String = "",
    val counterpartyEnterpriseId: String = "",
    val invitationStatus: String = "pending_accept",
    val acceptedAt: String? = null,
    val acceptedByPhoneMasked: String? = null,
    val acceptedByRole: String? = null
)
