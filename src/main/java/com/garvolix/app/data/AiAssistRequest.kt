package com.garvolix.app.data

import kotlinx.serialization.Serializable

// ---------- AI Assist ----------

@Serializable
data class AiAssistRequest(
    val fields: AiAssistFields? = null,
    val text: String? = null,
)
