/*
 * Builds the workspace home screen from app-wide state holders that the caller owns: the user's
 * alias, three pending counts for the enterprise inboxes, and callbacks that route to drafts,
 * agreements, inboxes, listening confirmation, re-login and logout. The enterprise mode,
 * enterprise, member and unread-count states are not read here and are used only when logging out.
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
import com.garvolix.app.ui.screens.WorkspaceHomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Nav destination showing the workspace home screen. */
internal class AppRootWorkspaceHomeDestination(
    private val scope: CoroutineScope,
    private val nav: NavHostController,
    private val enterpriseModeState: MutableState<Boolean>,
    private val ttsController: TtsController,
    private val userProfileState: MutableState<UserProfile?>,
    private val formatPendingState: MutableIntState,
    private val noticePendingState: MutableIntState,
    private val aiPendingState: MutableIntState,
    private val enterpriseState: MutableState<EnterpriseEntity?>,
    private val enterpriseMemberState: MutableState<EnterpriseMemberInfo?>,
    private val unreadCountState: MutableIntState,
) {
    /**
     * The invoke parameter named scope shadows the constructor's CoroutineScope, so the callbacks
     * below write this.scope to reach the coroutine scope.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // A null profile takes the same fallback label as a blank alias.
        val up = userProfileState.value
        // Blank or missing alias falls back to a generic user label.
        val workspaceHomeName: String = up?.alias?.takeIf { it.isNotBlank() } ?: "随身签用户"

        // The pending counts are read through intValue during composition, so changes to those
        // states recompose this destination. Every draft route built here passes "personal" as its
        // second argument. Re-login and the AI consent redirect are launched on the constructor's
        // CoroutineScope, while the other callbacks navigate directly. Logout hands every state
        // holder, the TTS controller and a true flag to navigateToLoginClearingStack.
        WorkspaceHomeScreen(
            userName = workspaceHomeName,
            onReloginClick = { this.scope.launch { nav.garvoLixLaunchLoginNoBackStack() } },
            onReceiptDraft = { nav.navigate(Routes.draft("receipt", "personal")) },
            onAiDraft = { this.scope.launch { with(GarvoLixAiConsentRedirect(nav)) { invoke() } } },
            onDraftOpen = { docKind: String -> nav.navigate(Routes.draft(docKind, "personal")) },
            onOpenSettlementDraft = { nav.navigate(Routes.draft("settlement", "personal")) },
            onAgreementOpen = { id: String -> nav.navigate(Routes.agreementDetail(id)) },
            onLogout = {
                navigateToLoginClearingStack(
                    this.scope,
                    nav,
                    ttsController,
                    userProfileState,
                    enterpriseState,
                    enterpriseMemberState,
                    enterpriseModeState,
                    unreadCountState,
                    formatPendingState,
                    noticePendingState,
                    aiPendingState,
                    true,
                )
            },
            formatPendingCount = formatPendingState.intValue,
            noticePendingCount = noticePendingState.intValue,
            aiPendingCount = aiPendingState.intValue,
            onNoticesInbox = { nav.navigate("enterprise_notices_inbox") },
            onFormatInbox = { nav.navigate("enterprise_format_inbox") },
            onAiSignoffInbox = { nav.navigate("enterprise_ai_signoff_inbox") },
            onListeningConfirm = { nav.navigate(Routes.listeningConfirm()) },
        )
    }
}
