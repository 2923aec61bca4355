/*
 * Runs logout first and navigates only after it returns. It hands the navigation controller, the
 * speech controller and all seven profile, enterprise and counter state holders unchanged to
 * navigateToLoginClearingStack, with clearStore set to false.
 */
package com.garvolix.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.garvolix.app.Graph
import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.data.EnterpriseMemberInfo
import com.garvolix.app.data.UserProfile
import com.garvolix.app.ui.components.TtsController
import kotlinx.coroutines.CoroutineScope

/**
 * Logs out through [Graph.repository], then navigates to the login screen, clearing the back stack.
 */
suspend fun logoutAndNavigate(
    scope: CoroutineScope,
    nav: NavHostController,
    ttsController: TtsController,
    userProfileState: MutableState<UserProfile?>,
    enterpriseState: MutableState<EnterpriseEntity?>,
    enterpriseMemberState: MutableState<EnterpriseMemberInfo?>,
    enterpriseModeState: MutableState<Boolean>,
    unreadCountState: MutableIntState,
    formatPendingState: MutableIntState,
    noticePendingState: MutableIntState,
    aiPendingState: MutableIntState
) {
    // This call is awaited before navigation starts. If it throws, the exception propagates to the
    // caller and no navigation happens.
    Graph.repository.logout()
    // Logout has already cleared the stored session, so clearStore is false.
    navigateToLoginClearingStack(
        scope, nav, ttsController, userProfileState, enterpriseState, enterpriseMemberState,
        enterpriseModeState, unreadCountState, formatPendingState, noticePendingState, aiPendingState,
        clearStore = false
    )
}
