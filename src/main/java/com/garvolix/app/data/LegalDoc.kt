/*
 * Holds one serializable legal document's title, version and text, with empty strings as defaults.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * The defaults give the no-argument constructor that LegalBundle uses, and let absent fields
 * decode as empty.
 */
@Serializable
data class LegalDoc(val title: String = "", val version: String = "", val text: String = "")
