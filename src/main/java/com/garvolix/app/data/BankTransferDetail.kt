/*
 * Holds a bank transfer's payee, masked account, amount in whole cents, remark and status as one
 * serializable value.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding fills in absent keys; a missing isSimulated becomes
 * true.
 */
@Serializable
data class BankTransferDetail(
    val payeeName: String = "",
    val bankName: String? = null,
    val accountMasked: String? = null,
    val amountCents: Long = 0,
    val remark: String = "",
    val deadlineAt: String? = null,
    val supportContact: String? = null,
    val configured: Boolean = false,
    val isSimulated: Boolean = true,
    val status: String? = null
)
