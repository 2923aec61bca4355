/*
 * Pairs one receipt with its confirmations in one serializable record.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Confirmations default to an empty list when decoded input omits them.
 */
@Serializable
data class ReceiptDetail(
    val receipt: Receipt,
    val confirmations: List<Confirmation> = emptyList(),
)
