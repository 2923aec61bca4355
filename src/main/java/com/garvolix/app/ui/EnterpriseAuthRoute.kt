package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garvolix.app.ui.screens.EnterpriseAuthScreen

class EnterpriseAuthRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Typed () -> Unit so the Boolean from popBackStack is dropped.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onMessages = remember(nav) {
            {
                // launchSingleTop keeps a second messages entry off the top of the stack.
                nav.navigate("messages") { launchSingleTop = true }
            }
        }
        EnterpriseAuthScreen(
            onBack = onBack,
            onOpenMessages = onMessages,
        )
    }
}
