/*
 * Reports invoice title validity, with optional per-field error messages that default to null.
 */
package com.garvolix.app.data

data class InvoiceTitleValidation(
    val valid: Boolean,
    val nameError: String? = null,
    val taxNoError: String? = null,
    val emailError: String? = null,
)
