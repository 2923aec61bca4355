package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.ui.screens.AiSignoffScreen

/** AiSignoffScreen（false）を表示し、戻る操作で前の画面へ戻る。 */
class AppRootAiSignoffInboxRoute(private val nav: NavHostController) {
    /**
     * Only the flag differs from the sender route; back pops one entry and does nothing when none
     * remains.
     */
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, it: NavBackStackEntry) =
        AiSignoffScreen(false, { nav.popBackStack() })
}
