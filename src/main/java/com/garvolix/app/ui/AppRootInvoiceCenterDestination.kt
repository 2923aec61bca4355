/*
 * Wraps the invoice center screen as a navigation destination whose back action pops the
 * controller's back stack; the animation scope and back-stack entry it receives go unused.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.ui.screens.InvoiceCenterScreen

/** Nav destination showing the invoice center. */
internal class AppRootInvoiceCenterDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        InvoiceCenterScreen(onBackClick = { nav.popBackStack() })
    }
}
