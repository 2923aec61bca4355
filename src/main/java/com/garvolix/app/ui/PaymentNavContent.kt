package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.ui.screens.PromoterCenterScreen

/**
 * invoke takes the same animated scope and back-stack entry that a composable destination's
 * content receives.
 */
private class PaymentNavContent(
  private val nav: NavHostController,
  private val navGraphBuilder: NavGraphBuilder,
  private val enterpriseState: MutableState<EnterpriseEntity?>,
) {
  @Composable
  operator fun invoke(
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // Back pops one entry from the shared controller.
    PromoterCenterScreen(
      onBack = {
        nav.popBackStack()
      },
    )
    // The payment destination is registered on the graph while this screen composes.
    navGraphBuilder.composable(
      route = "payment/{orderId}",
      arguments = listOf(navArgument("orderId") { type = NavType.StringType }),
    ) {
      // The payment route gets the same enterpriseState holder as this screen, so a value written
      // to it is seen by both.
      PaymentOrderRoute(nav, enterpriseState)
    }
  }
}
