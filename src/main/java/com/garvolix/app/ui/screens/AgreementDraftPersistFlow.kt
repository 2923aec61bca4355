/*
 * Wraps a source flow of draft states so every collected value passes through
 * AgreementDraftPersistCollector before reaching the collector.
 */
package com.garvolix.app.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AgreementDraftPersistFlow(
    private val source: Flow<AgreementDraftState>,
    private val model: AgreementDraftViewModel,
) : Flow<AgreementDraftState> {
    override suspend fun collect(collector: FlowCollector<AgreementDraftState>) {
        // Each collect call collects the source again.
        source.collect(AgreementDraftPersistCollector(collector, model))
    }
}
