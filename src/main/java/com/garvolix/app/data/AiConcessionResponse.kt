/*
 * Serializable envelope pairing a kind tag with a concession result; both fields fall back to
 * defaults when absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AiConcessionResponse(
    val kind: String = "concessions",
    val result: AiConcessionResult = AiConcessionResult(),
)
