/*
 * Builds the listening-confirm destination with back navigation, navigation to agreement details,
 * and an account switch that logs out and resets app-wide state. The class holds the shared
 * controller, a coroutine scope, the TTS controller, and mutable holders for profile, enterprise,
 * membership, mode and several counters. It forwards all of these to navigateToLoginClearingStack
 * when the account is switched.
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
import com.garvolix.app.ui.screens.ListeningConfirmScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ListeningConfirmComposable(private val nav: NavHostController, private val scope: CoroutineScope, private val enterpriseMode: MutableState<Boolean>, private val ttsController: TtsController, private val userProfile: MutableState<UserProfile?>, private val enterprise: MutableState<EnterpriseEntity?>, private val enterpriseMember: MutableState<EnterpriseMemberInfo?>, private val unreadCount: MutableIntState, private val formatPending: MutableIntState, private val noticePending: MutableIntState, private val aiPending: MutableIntState) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The argument may be absent. Null or blank values reach the screen as a null
        // initialAgreementId, so "" and " " both become null.
        val agreementId = entry.arguments?.getString("agreementId")
        ListeningConfirmScreen(
            onBack = remember(nav) { { nav.popBackStack() } },
            // Logs out on the repository, then resets app state and returns to the login screen.
            onSwitchAccount = remember(this@ListeningConfirmComposable.scope, enterpriseMode, ttsController, nav) { {
                // The qualifier is needed because invoke's AnimatedContentScope parameter is also
                // named scope. This way the logout and reset run in the class's CoroutineScope and
                // not in composition.
                this@ListeningConfirmComposable.scope.launch {
                    // The logout call comes first, so state is reset and the stack cleared only
                    // after it returns. If it throws, neither step runs.
                    Graph.repository.logout(); navigateToLoginClearingStack(this@ListeningConfirmComposable.scope, nav, ttsController, this@ListeningConfirmComposable.userProfile, this@ListeningConfirmComposable.enterprise, this@ListeningConfirmComposable.enterpriseMember, this@ListeningConfirmComposable.enterpriseMode, this@ListeningConfirmComposable.unreadCount, this@ListeningConfirmComposable.formatPending, this@ListeningConfirmComposable.noticePending, this@ListeningConfirmComposable.aiPending, false)
                }
            } },
            onOpenAgreementDetail = remember(nav) { { id -> nav.navigate(Routes.agreementDetail(id)) } },
            initialAgreementId = agreementId?.takeIf { it.isNotBlank() }
        )
    }
}
