/*
 * Wraps the about screen as a navigation destination: back pops the shared controller's stack, and
 * the legal action pushes the "legal" route.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garvolix.app.ui.screens.AboutScreen

/** 关于 GarvoLix */
internal class GarvoLixAboutDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Keyed on nav, so recompositions reuse the same lambda; the trailing Unit drops the
        // Boolean that popBackStack returns.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onLegal = remember(nav) { { nav.navigate("legal"); Unit } }
        AboutScreen(onBack = onBack, onNavigateToLegal = onLegal)
    }
}
