/*
 * Builds the messages destination's composable body. The class holds navigation, scope, speech and
 * shared session state, and invoke renders MessagesScreen with three remembered callbacks:
 * agreement detail navigation, a profile refresh and message routing.
 */
package com.garvolix.app.ui

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.data.EnterpriseMemberInfo
import com.garvolix.app.data.Message
import com.garvolix.app.data.UserProfile
import com.garvolix.app.ui.components.TtsController
import com.garvolix.app.ui.screens.MessagesScreen
import kotlinx.coroutines.CoroutineScope

internal class MessagesDestinationContent(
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
    private val aiPendingState: MutableIntState
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val context = LocalContext.current
        val onAgreementClick = remember(nav) { { id: String -> nav.navigate(Routes.agreementDetail(id)) } }
        // The remember keys cover only three of the constructor values. The lambda reads the
        // remaining state holders through this instance's vals, so it still forwards every one to
        // refreshProfile.
        val refresh = remember(scope, enterpriseModeState, ttsController) {
            {
                refreshProfile(
                    scope, ttsController, userProfileState, enterpriseState,
                    enterpriseMemberState, enterpriseModeState, unreadCountState,
                    formatPendingState, noticePendingState, aiPendingState
                )
            }
        }
        // The lambda is rebuilt only when nav or context changes, so MessagesScreen receives the
        // same instance across recompositions.
        val onMessageClick = remember(nav, context) {
            { m: Message ->
                val route = resolveMessageRoute(m)
                // A null route means the message has no detail screen, so a short toast is shown.
                // launchSingleTop keeps a repeated tap from stacking a duplicate destination on
                // top.
                if (route != null) nav.navigate(route) { launchSingleTop = true }
                else Toast.makeText(context, "该消息暂无可跳转的详情页", Toast.LENGTH_SHORT).show()
            }
        }
        MessagesScreen(
            onAgreementClick = onAgreementClick,
            onRefreshProfile = refresh,
            onMessageClick = onMessageClick
        )
    }
}
