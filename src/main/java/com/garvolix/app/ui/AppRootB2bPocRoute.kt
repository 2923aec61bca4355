/*
 * Hosts B2bPocScreen in navigation and wires its two callbacks: back pops one entry, while logout
 * runs in a coroutine on the supplied scope. The constructor holds app-level state holders (user
 * profile, enterprise, membership, mode flag and four pending or unread counters) plus the TTS
 * controller. This class never reads them; it hands all of them unchanged to
 * navigateToLoginClearingStack. Within that coroutine, repository logout must finish before the
 * helper runs.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.Graph
import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.data.EnterpriseMemberInfo
import com.garvolix.app.data.UserProfile
import com.garvolix.app.ui.components.TtsController
import com.garvolix.app.ui.screens.B2bPocScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** B2bPocScreen を表示する。ログアウト時はログアウト後にスタックを消してログイン画面へ移る。 */
class AppRootB2bPocRoute(
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val enterpriseModeState: MutableState<Boolean>,
    private val ttsController: TtsController,
    private val userProfileState: MutableState<UserProfile?>,
    private val enterpriseState: MutableState<EnterpriseEntity?>,
    private val enterpriseMemberState: MutableState<EnterpriseMemberInfo?>,
    private val unreadCountState: MutableIntState,
    private val formatPendingState: MutableIntState,
    private val noticePendingState: MutableIntState,
    private val aiPendingState: MutableIntState,
) {
    /**
     * Nothing is remembered across recompositions, so each pass builds fresh callbacks that
     * capture the constructor's controller and scope.
     */
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, it: NavBackStackEntry) {
        // Back touches none of the state holders; only logout hands them on.
        B2bPocScreen(
            onBack = { nav.popBackStack() },
            onLogout = {
                scope.launch {
                    // A suspending call: if it throws, the launched coroutine ends there and
                    // navigation to login never starts.
                    Graph.repository.logout()
                    // Runs in the same coroutine on scope, only after logout returns; logout has
                    // already cleared the stored session.
                    navigateToLoginClearingStack(
                        scope = scope,
                        nav = nav,
                        ttsController = ttsController,
                        userProfile = userProfileState,
                        enterprise = enterpriseState,
                        enterpriseMember = enterpriseMemberState,
                        enterpriseMode = enterpriseModeState,
                        unreadCount = unreadCountState,
                        formatPending = formatPendingState,
                        noticePending = noticePendingState,
                        aiPending = aiPendingState,
                        clearStore = false,
                    )
                }
            },
        )
    }
}
