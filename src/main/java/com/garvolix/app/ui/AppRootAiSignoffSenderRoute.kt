/*
 * Renders AiSignoffScreen in sender mode by passing true, where the inbox route passes false; its
 * back action pops one back stack entry.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.ui.screens.AiSignoffScreen

/** AiSignoffScreen（true）を表示し、戻る操作で前の画面へ戻る。 */
class AppRootAiSignoffSenderRoute(private val nav: NavHostController) {
    /**
     * The parameter pair matches what a Compose navigation destination hands its content.
     */
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, it: NavBackStackEntry) =
        AiSignoffScreen(true, { nav.popBackStack() })
}
