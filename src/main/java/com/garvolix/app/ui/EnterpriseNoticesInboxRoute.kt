package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garvolix.app.ui.screens.EnterpriseNoticesScreen

class EnterpriseNoticesInboxRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Same screen as EnterpriseNoticesSenderRoute, with senderMode false. The two
        // routes differ only in that flag.
        EnterpriseNoticesScreen(senderMode = false, onBack = onBack)
    }
}
