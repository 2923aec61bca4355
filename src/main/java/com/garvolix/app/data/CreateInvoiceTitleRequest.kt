/*
 * Holds the fields sent to create an invoice title, encoded as one serializable object.
 */
package com.garvolix.app.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Only kind, name and email have no defaults, so every caller must supply them.
 */
@Serializable
data class CreateInvoiceTitleRequest(
    val kind: String,
    val name: String,
    val taxNo: String? = null,
    val email: String,
    val address: String? = null,
    val phoneNum: String? = null,
    val bankName: String? = null,
    val bankAccount: String? = null,
    // Always serialized, even when left at the default.
    @EncodeDefault
    val isDefault: Boolean = false,
)
