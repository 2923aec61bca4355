/*
 * Serializable withdrawal request: amount in cents plus payout channel and account fields.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoterWithdrawalRequest(
    val amountCents: Long,
    val payoutChannel: String,
    val accountName: String,
    val accountMasked: String,
)
