/*
 * Bundles an agreement with its confirmations and latest invitation; decoding requires only the
 * agreement field.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AgreementDetail(
    val agreement: Agreement,
    val confirmations: List<AgreementConfirmation> = emptyList(),
    val latestInvitation: AgreementInvitationInfo? = null,
)
