/*
 * Payment attempt status names kept as compile-time string constants, each value equal to its own
 * name, so plain status strings can be compared with them directly.
 */
package com.garvolix.app.data

object PaymentAttemptStatus {
    const val CREATED = "CREATED"
    const val PENDING = "PENDING"
    const val PENDING_TRANSFER = "PENDING_TRANSFER"
    const val PENDING_FINANCE_CONFIRMATION = "PENDING_FINANCE_CONFIRMATION"
    const val SUCCEEDED = "SUCCEEDED"
    const val CONFIRMED = "CONFIRMED"
    const val REJECTED = "REJECTED"
    const val FAILED = "FAILED"
    const val EXPIRED = "EXPIRED"
    const val CLOSED = "CLOSED"
    const val DUPLICATE = "DUPLICATE"
}
