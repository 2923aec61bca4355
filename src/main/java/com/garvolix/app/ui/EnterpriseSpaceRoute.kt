/*
 * Enterprise space hub: each callback pushes one enterprise destination, and the back-to-personal
 * callback clears the shared enterpriseMode flag, then rebuilds home. Every callback is remembered
 * against nav, so the screen receives the same lambda instances across recompositions.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garvolix.app.ui.screens.EnterpriseSpaceScreen

/**
 * enterpriseMode is a MutableState held outside this route; this route only writes false to it, in
 * navigateHome.
 */
class EnterpriseSpaceRoute(
    private val nav: NavHostController,
    private val enterpriseMode: MutableState<Boolean>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val openDraft = remember(nav) { { nav.navigate(Routes.draft("c2c", "enterprise")) } }
        val openAgreement = remember(nav) { { id: String -> nav.navigate(Routes.agreementDetail(id)) } }
        val openAuth = remember(nav) { { nav.navigate("enterprise_auth") } }
        val openRequests = remember(nav) { { nav.navigate("enterprise_requests") } }
        val openNotices = remember(nav) { { nav.navigate("enterprise_notices_sender") } }
        val openFormat = remember(nav) { { nav.navigate("enterprise_format_sender") } }
        val openAiSignoff = remember(nav) { { nav.navigate("enterprise_ai_signoff_sender") } }
        val openB2b = remember(nav) { { nav.navigate("enterprise_b2b_poc") } }
        // Keyed on both values because the lambda captures both, so replacing either rebuilds it.
        val goHome = remember(enterpriseMode, nav) { { navigateHome(nav, enterpriseMode) } }
        EnterpriseSpaceScreen(
            onStartEnterpriseDraft = openDraft,
            onOpenAgreement = openAgreement,
            onOpenEnterpriseAuth = openAuth,
            onOpenEnterpriseRequests = openRequests,
            onOpenEnterpriseNotices = openNotices,
            onOpenFormats = openFormat,
            onOpenAiSignoff = openAiSignoff,
            onOpenB2bPoc = openB2b,
            onBackToPersonal = goHome,
        )
    }
}

// Leaves enterprise mode and replaces the home destination with a fresh one.
private fun navigateHome(nav: NavHostController, enterpriseMode: MutableState<Boolean>) {
    enterpriseMode.value = false
    // popUpTo inclusive removes the existing home entry and everything above it before pushing a
    // new home. For example, a stack of home then enterprise_space ends as a single home entry.
    // launchSingleTop also keeps a second home from stacking if home is already on top.
    nav.navigate("home") {
        launchSingleTop = true
        popUpTo("home") { inclusive = true }
    }
}
