/*
 * Waits 350 milliseconds, then asks the view model to persist its session; the state argument is
 * ignored.
 */
package com.garvolix.app.ui.screens

import kotlinx.coroutines.delay

internal class AgreementDraftPersistDelay(
    private val model: AgreementDraftViewModel,
) : suspend (AgreementDraftState) -> Unit {
    override suspend operator fun invoke(p1: AgreementDraftState) {
        delay(350)
        model.persistSession()
    }
}
