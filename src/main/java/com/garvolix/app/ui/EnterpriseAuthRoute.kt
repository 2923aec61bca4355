/*
 * Two certification destinations: the auth page pops back, opens messages or pushes
 * enterprise_review. The review page takes its EnterpriseAuthViewModel from the enterprise_auth
 * back-stack entry, so it needs that entry to still sit beneath it when it is composed.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garvolix.app.ui.screens.EnterpriseAuthScreen
import com.garvolix.app.ui.screens.EnterpriseAuthViewModel
import com.garvolix.app.ui.screens.EnterpriseReviewScreen

class EnterpriseAuthRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onMessages = remember(nav) {
            {
                // launchSingleTop stops repeated taps from stacking a second messages entry while
                // messages is already on top.
                nav.navigate("messages") { launchSingleTop = true }
            }
        }
        EnterpriseAuthScreen(
            onBack = onBack,
            onOpenMessages = onMessages,
            onOpenReview = remember(nav) { { nav.navigate("enterprise_review") } },
        )
    }
}

/**
 * Certification materials and appeals, opened from the enterprise_auth page below it: its submit
 * reads that page's certification form.
 */
class EnterpriseReviewRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // getBackStackEntry throws if no enterprise_auth entry is on the back stack. Keying
        // remember on this entry runs the lookup once per review entry, not on every
        // recomposition.
        val authEntry = remember(backStackEntry) { nav.getBackStackEntry("enterprise_auth") }
        // Scoping viewModel to authEntry makes this the instance that entry owns, not a new one
        // owned by review. Collection pauses while this entry's lifecycle is below STARTED.
        val form by viewModel<EnterpriseAuthViewModel>(authEntry).state.collectAsStateWithLifecycle()
        EnterpriseReviewScreen(onBack = onBack, form = form)
    }
}
