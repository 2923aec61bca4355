package com.garvolix.app.data

import kotlinx.serialization.Serializable

/** Response wrapping a single AI sign-off event. */
@Serializable
data class AiSignoffEventResponse(
    val event: AiSignoffEventView = AiSignoffEventView()
)
