/*
 * Plain, non-serializable blocker on a draft; defaults describe one item needing confirmation.
 */
package com.garvolix.app.data

data class DraftBlocker(
    val id: String,
    val title: String,
    val detail: String,
    val itemCount: Int = 1,
    val needsConfirmation: Boolean = true,
)
