/*
 * Connects the AI consent screen's three callbacks to navigation. Agreeing stores consent in the
 * session store, then opens a personal draft in "ai" mode. Choosing the default opens a personal
 * draft in "receipt" mode, and back pops the stack. Both forward paths also pop the consent route.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.Graph
import com.garvolix.app.ui.screens.AiConsentScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AiConsentNavContent(
  private val coroutineScope: CoroutineScope,
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    AiConsentScreen(
      onAgree = {
        coroutineScope.launch {
          // This runs first in the launched coroutine, so navigation starts only after the call
          // returns.
          Graph.sessionStore.setAiConsent()
          nav.navigate(Routes.draft(mode = "ai", space = "personal")) {
            // Inclusive pop removes "ai_consent" itself, so back from the draft skips the consent
            // screen.
            popUpTo("ai_consent") { inclusive = true }
          }
        }
      },
      onUseDefaultInstead = {
        nav.navigate(Routes.draft(mode = "receipt", space = "personal")) {
          popUpTo("ai_consent") { inclusive = true }
        }
      },
      onBack = {
        nav.popBackStack()
      },
    )
  }
}
