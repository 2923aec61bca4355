/*
 * Pairs an item's text with a status string; both are required.
 */
package com.garvolix.app.data

data class SettlementNonCoreItem(
    val text: String,
    val status: String
)
