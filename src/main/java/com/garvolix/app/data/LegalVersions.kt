package com.garvolix.app.data

import kotlinx.serialization.Serializable

// Versões dos documentos legais.
@Serializable
data class LegalVersions(
    val terms: String = "",
    val privacy: String = "",
    val ai: String = ""
)
