/*
 * Sealed result of preparing a draft for submission: Ready carries the fields, Error carries a
 * message.
 */
package com.garvolix.app.ui.screens

sealed interface DraftSubmitPrep {
    /**
     * Amount is in whole cents; only counterpartyPhone may be null.
     */
    data class Ready(
        val title: String,
        val reason: String,
        val amountCents: Long,
        val counterparty: String,
        val counterpartyPhone: String?,
        val signingMode: String,
        val extraGateItems: List<String>,
    ) : DraftSubmitPrep

    data class Error(val message: String) : DraftSubmitPrep
}
