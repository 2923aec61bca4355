/*
 * Shows the legal screen as a destination whose only action, back, pops the shared
 * NavHostController.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.ui.screens.LegalScreen

internal class LegalComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // The entry and animation scope are not read here.
        LegalScreen(onBack = remember(nav) { { nav.popBackStack() } })
    }
}
