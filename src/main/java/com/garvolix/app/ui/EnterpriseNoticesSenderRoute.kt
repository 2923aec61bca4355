package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garvolix.app.ui.screens.EnterpriseNoticesScreen

class EnterpriseNoticesSenderRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Shares EnterpriseNoticesScreen with EnterpriseNoticesInboxRoute and differs only in
        // senderMode, which is true here. Back pops this entry.
        EnterpriseNoticesScreen(senderMode = true, onBack = onBack)
    }
}
