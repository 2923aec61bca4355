/*
 * Builds the account screen as a navigation destination. Back pops the stack. Logout hands the
 * coroutine scope, controller, TTS controller and every shared state holder to
 * navigateToLoginClearingStack. This class only receives those holders through its constructor and
 * forwards them; it reads and writes none of them itself.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.data.EnterpriseMemberInfo
import com.garvolix.app.data.UserProfile
import com.garvolix.app.ui.components.TtsController
import com.garvolix.app.ui.screens.AccountScreen

import kotlinx.coroutines.CoroutineScope

/** 账户管理 */
internal class GarvoLixAccountDestination(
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
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // The lambda is rebuilt only when scope, enterpriseMode, ttsController or nav changes. The
        // profile, enterprise and count holders are captured from whatever instances this class
        // held when it was last built.
        val onLogout = remember(scope, enterpriseMode, ttsController, nav) {
            {
                // Every profile, enterprise and pending-count holder is passed along, and the
                // stored session is cleared.
                navigateToLoginClearingStack(
                    scope,
                    nav,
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
            }
        }
        // The screen gets only the two callbacks; none of the state holders are passed to it from
        // here.
        AccountScreen(onBack = onBack, onLogout = onLogout)
    }
}
