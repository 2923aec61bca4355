/*
 * Shows the agreement-draft screen for a navigation destination, taking its "mode" and "space"
 * route arguments and wiring its callbacks to the NavHostController. The profile alias and the
 * session phone supply the screen's default alias and account key, and creating an agreement opens
 * that agreement's detail route with the back stack popped to "home".
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.data.Session
import com.garvolix.app.data.UserProfile
import com.garvolix.app.ui.screens.AgreementDraftScreen

/** Agreement draft destination of the GarvoLixAppRoot nav graph. */
class AgreementDraftDestination(
    private val session: Session?,
    private val nav: NavHostController,
    private val userProfile: MutableState<UserProfile?>,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // When the arguments bundle or the key is missing, mode falls back to "ai".
        val mode = backStackEntry.arguments?.getString("mode") ?: "ai"
        val space = backStackEntry.arguments?.getString("space") ?: "personal"
        // A null or blank alias gets the same fixed fallback, and a null session gives an empty
        // account key.
        AgreementDraftScreen(
            mode = mode,
            space = space,
            defaultAlias = userProfile.value?.alias?.ifBlank { "随身签用户" } ?: "随身签用户",
            onBack = remember(nav) { { nav.popBackStack() } },
            onCreated = remember(nav) { { id -> nav.navigate(Routes.agreementDetail(id)) { popUpTo("home") } } },
            accountKey = session?.phone.orEmpty(),
            onOpenListeningConfirm = remember(nav) { { nav.navigate(Routes.listeningConfirm()) } },
        )
    }
}
