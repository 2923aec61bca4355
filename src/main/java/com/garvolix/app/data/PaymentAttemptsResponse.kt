/*
 * Holds payment attempts decoded from a response that may list them under either of two keys.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentAttemptsResponse(
    val attempts: List<PaymentAttemptView> = emptyList(),
    val items: List<PaymentAttemptView> = emptyList(),
) {
    /**
     * Prefers attempts and falls back to items only when attempts is empty.
     */
    fun resolvedItems(): List<PaymentAttemptView> = attempts.ifEmpty { items }
}
