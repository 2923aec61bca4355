/*
 * Serializable saved version of text, with optional saver name and a construction-time timestamp.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RestatementVersion(
  val text: String,
  val savedByName: String? = null,
  val savedAt: Long = System.currentTimeMillis(),
)
