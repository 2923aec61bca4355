/*
 * Serializable order-detail reply; any missing key decodes as null or an empty attempts list.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentOrderDetailResponse(
    val order: PaymentOrderSummary? = null,
    val attempts: List<PaymentAttemptView> = emptyList(),
    val latestAttempt: PaymentAttemptView? = null,
)
