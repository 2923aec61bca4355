/*
 * Decoded reply carrying an optional payment attempt, bank transfer detail and message.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let missing JSON keys decode without errors.
 */
@Serializable
data class MarkTransferredResponse(
    val attempt: PaymentAttemptView? = null,
    val bankTransfer: BankTransferDetail? = null,
    val message: String? = null
)
