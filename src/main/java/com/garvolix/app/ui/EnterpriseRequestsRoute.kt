/*
 * Wires the enterprise requests screen to a single back action that pops the current entry,
 * remembered per nav so recompositions keep the same lambda.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garvolix.app.ui.screens.EnterpriseRequestsScreen

class EnterpriseRequestsRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        EnterpriseRequestsScreen(onBack)
    }
}
