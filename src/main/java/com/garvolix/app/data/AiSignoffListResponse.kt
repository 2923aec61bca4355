package com.garvolix.app.data

import kotlinx.serialization.Serializable

/** Response listing AI sign-off events. */
@Serializable
data class AiSignoffListResponse(
    val items: List<AiSignoffEventView> = emptyList()
)
