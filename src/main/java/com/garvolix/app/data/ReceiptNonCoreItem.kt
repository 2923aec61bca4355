/*
 * Holds a text string together with a status string.
 */
package com.garvolix.app.data

data class ReceiptNonCoreItem(val text: String, val status: String)
