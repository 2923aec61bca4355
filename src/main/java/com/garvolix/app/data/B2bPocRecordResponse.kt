/*
 * Wraps one PoC record view for serialization, and a missing record decodes as a default view.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class B2bPocRecordResponse(
    val record: B2bPocRecordView = B2bPocRecordView()
)
