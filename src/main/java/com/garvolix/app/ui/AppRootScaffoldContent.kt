package com.garvolix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.data.EnterpriseMemberInfo
import com.garvolix.app.data.Session
import com.garvolix.app.data.UserProfile
import com.garvolix.app.ui.components.TtsController
import com.garvolix.app.ui.theme.GarvoLixPalette

import kotlinx.coroutines.CoroutineScope

/**
 * Hosts the app's single NavHost inside a Scaffold. State holders are passed in as MutableState so
 * that each route can both read and replace the shared values.
 */
@Composable
internal fun AppRootScaffoldContent(
    palette: GarvoLixPalette,
    showBottomBar: Boolean,
    currentRoute: String?,
    enterpriseMode: MutableState<Boolean>,
    nav: NavHostController,
    enterprise: MutableState<EnterpriseEntity?>,
    enterpriseMember: MutableState<EnterpriseMemberInfo?>,
    unreadCount: MutableIntState,
    scope: CoroutineScope,
    ttsController: TtsController,
    session: Session,
    startDestination: MutableState<String>,
    userProfile: MutableState<UserProfile?>,
    formatPending: MutableIntState,
    noticePending: MutableIntState,
    aiPending: MutableIntState,
) {
    // The same colour fills the Scaffold container, so the area behind the padded NavHost matches
    // the screens.
    val bg = palette.bg_0d7_KjU
    // The bottom bar lambda is always installed, and showBottomBar is handed to appRootBottomBar
    // rather than checked here.
    Scaffold(
        bottomBar = {
            appRootBottomBar(
                showBottomBar,
                palette,
                currentRoute,
                enterpriseMode,
                nav,
                enterprise,
                enterpriseMember,
                unreadCount
            )
        },
        containerColor = bg
    ) { innerPad ->
        // The navigation graph is only rebuilt when one of these keys changes.
        val graph: (NavGraphBuilder.() -> Unit) = remember(
            scope,
            enterpriseMode,
            ttsController,
            nav,
            session
        ) {
            // The label lets a route reach this NavGraphBuilder receiver from inside a composable
            // block, as the promoter route does with this@navGraph.
            navGraph@{
                // userProfile, enterprise, enterpriseMember and the counters are not remember
                // keys. The graph captures these holders, and each route reads their current value
                // when it composes.
                composable("login") {
                    loginRoute(
                        scope,
                        enterpriseMode,
                        ttsController,
                        nav,
                        userProfile,
                        enterprise,
                        enterpriseMember,
                        unreadCount,
                        formatPending,
                        noticePending,
                        aiPending
                    )
                }

                composable("legal_consent") {
                    legalConsentRoute(
                        nav,
                        scope,
                        enterpriseMode,
                        ttsController,
                        userProfile,
                        enterprise,
                        enterpriseMember,
                        unreadCount,
                        formatPending,
                        noticePending,
                        aiPending
                    )
                }

                composable("home") {
                    homeRoute(
                        scope,
                        nav,
                        enterpriseMode,
                        ttsController,
                        userProfile,
                        formatPending,
                        noticePending,
                        aiPending,
                        enterprise,
                        enterpriseMember,
                        unreadCount
                    )
                }

                composable("ai_consent") {
                    aiConsentRoute(scope, nav)
                }

                composable("enterprise") {
                    enterpriseRoute(nav, enterpriseMode)
                }

                composable("enterprise_auth") {
                    enterpriseAuthRoute(nav)
                }

                composable("enterprise_requests") {
                    enterpriseRequestsRoute(nav)
                }

                composable("enterprise_notices_sender") {
                    enterpriseNoticesSenderRoute(nav)
                }

                composable("enterprise_notices_inbox") {
                    enterpriseNoticesInboxRoute(nav)
                }

                composable("enterprise_format_sender") {
                    enterpriseFormatSenderRoute(nav)
                }

                composable("enterprise_format_inbox") {
                    enterpriseFormatInboxRoute(nav)
                }

                composable("enterprise_ai_signoff_sender") {
                    enterpriseAiSignoffSenderRoute(nav)
                }

                composable("enterprise_ai_signoff_inbox") {
                    enterpriseAiSignoffInboxRoute(nav)
                }

                composable("enterprise_b2b_poc") {
                    enterpriseB2bPocRoute(
                        nav,
                        scope,
                        enterpriseMode,
                        ttsController,
                        userProfile,
                        enterprise,
                        enterpriseMember,
                        unreadCount,
                        formatPending,
                        noticePending,
                        aiPending
                    )
                }

                composable("messages") {
                    messagesRoute(
                        nav,
                        scope,
                        enterpriseMode,
                        ttsController,
                        userProfile,
                        enterprise,
                        enterpriseMember,
                        unreadCount,
                        formatPending,
                        noticePending,
                        aiPending
                    )
                }

                composable("profile") {
                    profileRoute(
                        ttsController,
                        nav,
                        scope,
                        enterpriseMode,
                        enterprise,
                        enterpriseMember,
                        userProfile,
                        unreadCount,
                        formatPending,
                        noticePending,
                        aiPending
                    )
                }

                // Both segments are required path arguments with no default, so only a route of
                // the form draft/<mode>/<space> matches this destination.
                composable(
                    "draft/{mode}/{space}",
                    arguments = listOf(
                        navArgument("mode") {
                            type = NavType.StringType
                        },
                        navArgument("space") {
                            type = NavType.StringType
                        }
                    )
                ) {
                    DraftScreen(session, nav, userProfile)
                }

                // No argument list is declared here, so id is taken as a string path segment.
                composable("agreement/{id}") {
                    AgreementDetailScreen(nav)
                }

                // agreementId is a query argument. Being nullable with a null default, plain
                // "listening_confirm" also matches, and the screen then sees no id.
                composable(
                    "listening_confirm?agreementId={agreementId}",
                    arguments = listOf(
                        navArgument("agreementId") {
                            type = NavType.StringType
                            nullable = true
                            defaultValue = null
                        }
                    )
                ) {
                    listeningConfirmRoute(
                        nav,
                        scope,
                        enterpriseMode,
                        ttsController,
                        userProfile,
                        enterprise,
                        enterpriseMember,
                        unreadCount,
                        formatPending,
                        noticePending,
                        aiPending
                    )
                }

                // The token is a required path segment; navigating to in_person with no token does
                // not match this destination.
                composable(
                    "in_person/{token}",
                    arguments = listOf(
                        navArgument("token") {
                            type = NavType.StringType
                        }
                    )
                ) {
                    InPersonSignScreen(nav)
                }

                composable("legal") {
                    legalRoute(nav)
                }

                composable("feedback") {
                    feedbackRoute(nav)
                }

                composable("account") {
                    accountRoute(
                        nav,
                        scope,
                        enterpriseMode,
                        ttsController,
                        userProfile,
                        enterprise,
                        enterpriseMember,
                        unreadCount,
                        formatPending,
                        noticePending,
                        aiPending
                    )
                }

                composable("about") {
                    aboutRoute(nav)
                }

                composable("billing_settings") {
                    billingSettingsRoute(nav)
                }

                composable("invoice_center") {
                    invoiceCenterRoute(nav)
                }

                composable("promoter_center") {
                    // Unlike the other routes, this one receives the graph builder itself as well
                    // as the enterprise holder.
                    promoterCenterRoute(nav, this@navGraph, enterprise)
                }
            }
        }
        // startDestination.value is read here, so a change to it recomposes this content with the
        // new start route. The padding keeps screen content clear of the bottom bar space the
        // Scaffold reports.
        NavHost(
            navController = nav,
            startDestination = startDestination.value,
            modifier = Modifier.padding(innerPad),
            builder = graph
        )
    }
}
