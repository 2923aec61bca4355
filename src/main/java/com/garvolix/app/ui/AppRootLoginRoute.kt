/*
 * Hooks the login screen into the navigation graph as a composable route. When login succeeds, it
 * passes the coroutine scope and every shared state holder to refreshProfile and then navigates to
 * the consent route. The legal link pushes the legal route on top of login.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.data.EnterpriseMemberInfo
import com.garvolix.app.data.UserProfile
import com.garvolix.app.ui.components.TtsController
import com.garvolix.app.ui.screens.LoginScreen
import kotlinx.coroutines.CoroutineScope

/** ログイン成功後はプロフィールを更新し、ログイン画面を外して同意画面へ遷移する。 */
@Composable
internal fun AnimatedContentScope.AppRootLoginRoute(
    backStackEntry: NavBackStackEntry,
    scope: CoroutineScope,
    enterpriseMode: MutableState<Boolean>,
    ttsController: TtsController,
    nav: NavHostController,
    userProfile: MutableState<UserProfile?>,
    enterprise: MutableState<EnterpriseEntity?>,
    enterpriseMember: MutableState<EnterpriseMemberInfo?>,
    unreadCount: MutableIntState,
    formatPending: MutableIntState,
    noticePending: MutableIntState,
    aiPending: MutableIntState
) {
    // refreshProfile is called first, with the same holders the bottom bar reads, such as
    // unreadCount and enterpriseMode. Navigation follows straight after and uses nothing returned
    // by that call.
    LoginScreen(
        onLoggedIn = {
            refreshProfile(
                scope,
                ttsController = ttsController,
                userProfile = userProfile,
                enterprise = enterprise,
                enterpriseMember = enterpriseMember,
                enterpriseMode = enterpriseMode,
                unreadCount = unreadCount,
                formatPending = formatPending,
                noticePending = noticePending,
                aiPending = aiPending
            )
            nav.navigate("legal_consent") {
                // Popping login inclusively removes it from the back stack, so pressing Back on
                // consent does not return to the login form.
                popUpTo("login") { inclusive = true }
                // The route guard may have opened consent first, once the saved session showed.
                launchSingleTop = true
            }
        },
        onOpenLegal = { nav.navigate("legal") }
    )
}
