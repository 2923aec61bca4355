/*
 * Shows the promoter center screen as a navigation destination, and its only callback, back, pops
 * the current entry off the nav controller's back stack.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.ui.screens.PromoterCenterScreen

internal class PaymentNavContent(
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    PromoterCenterScreen(
      onBack = {
        nav.popBackStack()
      },
    )
  }
}
