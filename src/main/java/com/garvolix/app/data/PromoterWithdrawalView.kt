/*
 * Holds one promoter withdrawal as decoded by kotlinx.serialization, with defaults so missing keys
 * still decode; channel and account mask each arrive under two keys, merged by the resolver
 * methods.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoterWithdrawalView(
    val id: String = "",
    val amountCents: Long = 0,
    val preTaxCents: Long = 0,
    val taxWithheldCents: Long = 0,
    val netCents: Long = 0,
    val payoutChannel: String = "",
    val channel: String = "",
    val accountName: String = "",
    val accountMasked: String = "",
    val accountMask: String = "",
    val status: String = "pending_payout",
    val notice: String? = null,
    val createdAt: String? = null
) {
    /**
     * Uses payoutChannel unless it is blank, else channel; for example "" and "bank" give "bank".
     */
    fun resolvedChannel(): String = payoutChannel.ifBlank { channel }
    /**
     * Same fallback rule: accountMasked wins unless blank, then accountMask.
     */
    fun resolvedAccountMask(): String = accountMasked.ifBlank { accountMask }
}
