package com.garvolix.app.data

import kotlinx.serialization.Serializable

// PROMOTER WITHDRAWAL — response to a withdrawal request.
// The request may come back nested under [withdrawal] or as top-level
// fields; every field has a default so missing keys still decode.
@Serializable
data class PromoterWithdrawalResponse(
    val withdrawal: PromoterWithdrawalView? = null,
    val id: String = "",
    val amountCents: Long = 0L,
    val preTaxCents: Long = 0L,
    val taxWithheldCents: Long = 0L,
    val netCents: Long = 0L,
    val payoutChannel: String = "",
    val channel: String = "",
    val accountName: String = "",
    val accountMasked: String = "",
    val accountMask: String = "",
    val status: String = "pending_payout",
    val notice: String? = null,
    val message: String? = null,
    val createdAt: String? = null,
) {
    // The nested withdrawal if present, otherwise one built from the top-level fields.
    fun resolved(): PromoterWithdrawalView =
        withdrawal ?: PromoterWithdrawalView(
            id = id,
            amountCents = amountCents,
            preTaxCents = preTaxCents,
            taxWithheldCents = taxWithheldCents,
            netCents = netCents,
            payoutChannel = payoutChannel,
            channel = channel,
            accountName = accountName,
            accountMasked = accountMasked,
            accountMask = accountMask,
            status = status,
            notice = notice,
            createdAt = createdAt,
        )
}
