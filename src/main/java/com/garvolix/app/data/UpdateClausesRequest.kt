/*
 * Serializable body holding a clause list plus an optional free-form JSON concession record, which
 * defaults to null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class UpdateClausesRequest(
    val clauses: List<AiClause>,
    val concessionRecord: JsonObject? = null,
)
