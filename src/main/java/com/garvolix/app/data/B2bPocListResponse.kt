package com.garvolix.app.data

import kotlinx.serialization.Serializable

// PoC list response
@Serializable
data class B2bPocListResponse(
    val items: List<B2bPocRecordView> = emptyList(),
    val scope: String = "sent",
    val poc: Boolean = true,
    val nonContract: Boolean = true
)
