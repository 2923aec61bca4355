/*
 * Builds the app's root screen: a Material 3 Scaffold whose bottom bar is AppRootBottomBar and
 * whose body is a NavHost over a fixed set of string routes. The shared state holders (enterprise
 * mode, enterprise and member, user profile, unread and pending counters) go to both the bar and
 * the route factories, so every screen reads and writes the same objects. Most routes call a
 * factory that returns the screen lambda and then run it with the composable scope and back stack
 * entry. The graph builder is remembered, so NavHost gets the same builder across recompositions
 * until a key changes.
 */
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
 * The counters and states arrive as holders rather than values, so the bar and the screens change
 * them in place and every reader recomposes. The bar and NavHost share nav, so a tap in the bar
 * and a navigate call inside a screen move the same back stack.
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
    session: Session?,
    startDestination: String,
    userProfile: MutableState<UserProfile?>,
    formatPending: MutableIntState,
    noticePending: MutableIntState,
    aiPending: MutableIntState,
) {
    // The palette background fills the Scaffold container behind both the bar and the routed
    // screens.
    val bg = palette.bg
    // The bottom bar lambda is always installed, and showBottomBar is handed to AppRootBottomBar
    // rather than checked here.
    Scaffold(
        bottomBar = {
            AppRootBottomBar(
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
            {
                // Holders outside the key list (userProfile, enterprise, enterpriseMember, the
                // counters) are captured when the graph is built. A different holder object passed
                // later is only seen after scope, enterpriseMode, ttsController, nav or session
                // changes.
                composable("login") {
                    // Login is called directly with the back stack entry as its first argument,
                    // instead of returning a lambda that is then invoked.
                    AppRootLoginRoute(
                        it,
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
                    // The call builds the screen lambda, and (this, it) runs it with the
                    // composable block's scope receiver and the NavBackStackEntry. Most routes
                    // below follow this pattern.
                    LegalConsentDestination(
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
                    )(this, it)
                }

                composable("home") {
                    AppRootWorkspaceHomeDestination(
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
                    )(this, it)
                }

                composable("ai_consent") {
                    // Only the coroutine scope and nav are handed over, so this screen cannot
                    // touch the shared counters or profile directly.
                    AiConsentNavContent(scope, nav)(this, it)
                }

                composable("enterprise") {
                    // The route object becomes the receiver, so its invoke runs with the back
                    // stack entry. Only this enterprise route also gets enterpriseMode; the others
                    // take nav alone.
                    with(EnterpriseSpaceRoute(nav, enterpriseMode)) { invoke(it) }
                }

                composable("enterprise_auth") {
                    with(EnterpriseAuthRoute(nav)) { invoke(it) }
                }

                composable("enterprise_review") {
                    with(EnterpriseReviewRoute(nav)) { invoke(it) }
                }

                composable("enterprise_requests") {
                    with(EnterpriseRequestsRoute(nav)) { invoke(it) }
                }

                composable("enterprise_notices_sender") {
                    with(EnterpriseNoticesSenderRoute(nav)) { invoke(it) }
                }

                composable("enterprise_notices_inbox") {
                    with(EnterpriseNoticesInboxRoute(nav)) { invoke(it) }
                }

                composable("enterprise_format_sender") {
                    // The format, notice and AI sign-off sender and inbox routes take only nav.
                    // Any pending counts they affect are reachable only through other screens'
                    // holders.
                    AppRootEnterpriseFormatSenderRoute(nav)(this, it)
                }

                composable("enterprise_format_inbox") {
                    AppRootEnterpriseFormatInboxRoute(nav)(this, it)
                }

                composable("enterprise_ai_signoff_sender") {
                    AppRootAiSignoffSenderRoute(nav)(this, it)
                }

                composable("enterprise_ai_signoff_inbox") {
                    AppRootAiSignoffInboxRoute(nav)(this, it)
                }

                composable("enterprise_b2b_poc") {
                    // This route receives the full set of shared holders, like home, messages and
                    // account, so it can change mode, enterprise and counters.
                    AppRootB2bPocRoute(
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
                    )(this, it)
                }

                composable("messages") {
                    MessagesDestinationContent(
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
                    )(this, it)
                }

                composable("profile") {
                    AccountProfileDestination(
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
                    )(this, it)
                }

                // Both path segments are required. For example, "draft/new/personal" yields mode
                // "new" and space "personal", while "draft/new" matches no destination.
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
                    // session is a remember key, so a new session rebuilds the graph and this
                    // factory is called again with it.
                    AgreementDraftDestination(session, nav, userProfile)(this, it)
                }

                // With no arguments list, id is read from the path as a string by default.
                composable("agreement/{id}") {
                    AgreementDetailComposable(nav)(this, it)
                }

                // The query form makes agreementId optional. Plain "listening_confirm" matches
                // with a null id, and "listening_confirm?agreementId=42" passes "42".
                composable(
                    "listening_confirm?agreementId={agreementId}",
                    arguments = listOf(
                        navArgument("agreementId") {
                            type = NavType.StringType
                            // nullable plus a null default is what lets the bare route resolve
                            // without the query parameter.
                            nullable = true
                            defaultValue = null
                        }
                    )
                ) {
                    ListeningConfirmComposable(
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
                    )(this, it)
                }

                composable(
                    "in_person/{token}",
                    arguments = listOf(
                        navArgument("token") {
                            type = NavType.StringType
                        }
                    )
                ) {
                    // The token travels only in the path, so callers must build "in_person/"
                    // followed by the token. An empty token leaves a segment that does not match.
                    AgreementInPersonConfirmComposable(nav)(this, it)
                }

                composable("legal") {
                    LegalComposable(nav)(this, it)
                }

                composable("feedback") {
                    with(GarvoLixFeedbackDestination(nav)) { invoke(it) }
                }

                composable("account") {
                    with(GarvoLixAccountDestination(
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
                    )) { invoke(it) }
                }

                composable("about") {
                    with(GarvoLixAboutDestination(nav)) { invoke(it) }
                }

                composable("billing_settings") {
                    with(GarvoLixBillingDestination(nav)) { invoke(it) }
                }

                composable("invoice_center") {
                    // The invoice center runs on nav alone, with no enterprise or profile holder
                    // passed in.
                    AppRootInvoiceCenterDestination(nav)(this, it)
                }

                composable("promoter_center") {
                    // The promoter_center route is rendered by PaymentNavContent, as it stands.
                    PaymentNavContent(nav)(this, it)
                }

                // orderId is a required path string. For example, "payment/abc" passes "abc", and
                // navigating to "payment" alone fails to match.
                composable(
                    "payment/{orderId}",
                    arguments = listOf(navArgument("orderId") { type = NavType.StringType })
                ) {
                    // The enterprise holder is passed along with nav, so this screen sees the
                    // enterprise that the bar and other screens hold.
                    AppRootPaymentDestination(nav, enterprise)(this, it)
                }
            }
        }
        // The root composes this only once the boot check has fixed startDestination. The padding
        // keeps screen content clear of the bottom bar space the Scaffold reports.
        NavHost(
            navController = nav,
            startDestination = startDestination,
            modifier = Modifier.padding(innerPad),
            builder = graph
        )
    }
}
