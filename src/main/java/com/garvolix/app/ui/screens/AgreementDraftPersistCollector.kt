/*
 * Wraps a downstream collector and, for each draft state, emits the view model's persistentView of
 * it instead of the raw state.
 */
package com.garvolix.app.ui.screens

import kotlinx.coroutines.flow.FlowCollector

internal class AgreementDraftPersistCollector(
    private val downstream: FlowCollector<AgreementDraftState>,
    private val model: AgreementDraftViewModel,
) : FlowCollector<AgreementDraftState> {
    override suspend fun emit(value: AgreementDraftState) {
        val maskedValue = with(model) { value.persistentView() }
        downstream.emit(maskedValue)
    }
}
