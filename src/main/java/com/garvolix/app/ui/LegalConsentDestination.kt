/*
 * Shows the legal consent screen and turns its agree, decline and back actions into navigation.
 * Agreeing calls refreshProfile with all the shared UI state holders, then goes to "home" and
 * drops the consent entry from the back stack. Declining logs out on the given coroutine scope,
 * then calls navigateToLoginClearingStack with the same holders. Whether an entry sits below this
 * one decides what back does and which secondary label is shown.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.Graph
import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.data.EnterpriseMemberInfo
import com.garvolix.app.data.UserProfile
import com.garvolix.app.ui.components.TtsController
import com.garvolix.app.ui.screens.LegalConsentScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Legal consent destination of the GarvoLixAppRoot nav graph. */
class LegalConsentDestination(
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val enterpriseMode: MutableState<Boolean>,
    private val ttsController: TtsController,
    private val userProfile: MutableState<UserProfile?>,
    private val enterprise: MutableState<EnterpriseEntity?>,
    private val enterpriseMember: MutableState<EnterpriseMemberInfo?>,
    private val unreadCount: MutableIntState,
    private val formatPending: MutableIntState,
    private val noticePending: MutableIntState,
    private val aiPending: MutableIntState,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // This is true whenever any entry sits below this one, whatever its route.
        val fromLegal = nav.previousBackStackEntry != null
        // 不同意：登出后清栈回登录页。
        val declineAndLogout: () -> Unit = remember(scope, enterpriseMode, ttsController, nav) {
            {
                // Logout and navigation run in one coroutine, so login is reached only after
                // logout returns; if logout throws, the navigation line is not reached.
                scope.launch {
                    Graph.repository.logout()
                    navigateToLoginClearingStack(scope, nav, ttsController, userProfile, enterprise, enterpriseMember, enterpriseMode, unreadCount, formatPending, noticePending, aiPending, false)
                }
            }
        }
        // On back, the screen first tries popBackStack when an earlier entry exists; if there is
        // none, or nothing was popped, it declines and logs out instead.
        LegalConsentScreen(
            onAgree = remember(scope, enterpriseMode, ttsController, nav) {
                { refreshAndGoHome(scope, ttsController, userProfile, enterprise, enterpriseMember, enterpriseMode, unreadCount, formatPending, noticePending, aiPending, nav) }
            },
            onDecline = declineAndLogout,
            onBack = remember(fromLegal, nav, declineAndLogout) { { if (!fromLegal || !nav.popBackStack()) declineAndLogout() } },
            onOpenLegal = remember(nav) { { nav.navigate("legal") } },
            secondaryText = if (fromLegal) "返回" else "退出登录",
        )
    }
}

/** 刷新资料后进入主页，并将协议页移出返回栈。 */
internal fun LegalConsentDestination.refreshAndGoHome(
    scope: CoroutineScope,
    ttsController: TtsController,
    userProfile: MutableState<UserProfile?>,
    enterprise: MutableState<EnterpriseEntity?>,
    enterpriseMember: MutableState<EnterpriseMemberInfo?>,
    enterpriseMode: MutableState<Boolean>,
    unreadCount: MutableIntState,
    formatPending: MutableIntState,
    noticePending: MutableIntState,
    aiPending: MutableIntState,
    nav: NavHostController,
) {
    // The scope and every shared state holder are handed on so the refresh can update them;
    // navigation follows once this call returns.
    refreshProfile(
        scope,
        ttsController,
        userProfile,
        enterprise,
        enterpriseMember,
        enterpriseMode,
        unreadCount,
        formatPending,
        noticePending,
        aiPending,
    )
    // Setting inclusive to true removes "legal_consent" itself, so pressing back from home cannot
    // return to the consent page.
    nav.navigate("home") { popUpTo("legal_consent") { inclusive = true } }
}
