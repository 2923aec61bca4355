/*
 * Exposes the feedback screen as a navigation destination whose only callback pops the back stack.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garvolix.app.ui.screens.FeedbackScreen

/** 意见反馈入口 */
internal class GarvoLixFeedbackDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The trailing Unit discards popBackStack's Boolean result.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        FeedbackScreen(onBack = onBack)
    }
}
