/*
 * Renders the agreement detail destination from a back-stack entry and wires the screen's back,
 * in-person and listening-confirm callbacks to the shared NavHostController.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.ui.screens.AgreementDetailScreen

internal class AgreementDetailComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the "id" argument is missing or null, the method returns without composing anything.
        val id = entry.arguments?.getString("id") ?: return
        // Each callback is remembered with nav as its key, so recompositions reuse the same lambda
        // until the controller changes.
        AgreementDetailScreen(
            agreementId = id,
            onBack = remember(nav) { { nav.popBackStack() } },
            onStartInPerson = remember(nav) { { token -> nav.navigate(Routes.inPersonConfirm(token)) } },
            onOpenListeningConfirm = remember(nav) { { agreementId -> nav.navigate(Routes.listeningConfirm(agreementId)) } }
        )
    }
}
