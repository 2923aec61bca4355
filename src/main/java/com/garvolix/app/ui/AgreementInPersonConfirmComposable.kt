/*
 * Renders the in-person confirmation destination for the token carried in the back-stack entry.
 * Both back and done simply pop this destination off the back stack.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.ui.screens.AgreementInPersonConfirmScreen

internal class AgreementInPersonConfirmComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Nothing is composed for this entry if the "token" argument is missing or null.
        val token = entry.arguments?.getString("token") ?: return
        AgreementInPersonConfirmScreen(
            token = token,
            onBack = remember(nav) { { nav.popBackStack() } },
            onDone = remember(nav) { { nav.popBackStack() } }
        )
    }
}
