/*
 * Serializable evidence entry; recordId, text and label are all required when decoding.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeadlineEvidence(val recordId: String, val text: String, val label: String)
