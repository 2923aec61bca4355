/*
 * Renders the account profile screen from shared top-level Compose state and wires each of its
 * callbacks to a route change or a state update. Profile edits write back into the shared profile
 * state and the TTS controller. The enterprise switches flip the enterprise-mode flag before
 * navigating. Logout launches a coroutine that hands every shared state holder to
 * logoutAndNavigate.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.ui.screens.AccountProfileScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 「我的」页 destination：读取顶层状态并装配 AccountProfileScreen 的各项回调。
 */
internal class AccountProfileDestination(
    private val ttsController: com.garvolix.app.ui.components.TtsController,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val enterpriseModeState: androidx.compose.runtime.MutableState<Boolean>,
    private val enterpriseState: androidx.compose.runtime.MutableState<com.garvolix.app.data.EnterpriseEntity?>,
    private val enterpriseMemberState: androidx.compose.runtime.MutableState<com.garvolix.app.data.EnterpriseMemberInfo?>,
    private val userProfileState: androidx.compose.runtime.MutableState<com.garvolix.app.data.UserProfile?>,
    private val unreadCountState: androidx.compose.runtime.MutableIntState,
    private val formatPendingState: androidx.compose.runtime.MutableIntState,
    private val noticePendingState: androidx.compose.runtime.MutableIntState,
    private val aiPendingState: androidx.compose.runtime.MutableIntState
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each callback is remembered with its captured objects as keys, so recomposition reuses
        // the same lambda while those stay the same; the lambdas read state values when called,
        // not when created.
        AccountProfileScreen(profile = userProfileState.value, onProfileUpdated = remember(ttsController) { { updated: com.garvolix.app.data.UserProfile ->
            userProfileState.value = updated
            // Keeps the TTS controller's enabled flag in step with the profile that was just
            // saved.
            ttsController.isEnabled = updated.ttsEnabled
        }
        }, onOpenLegal = remember(nav) { { nav.navigate("legal")
        }
        }, onOpenFeedback = remember(nav) { { nav.navigate("feedback")
        }
        }, onOpenAccountPrivacy = remember(nav) { { nav.navigate("account")
        }
        }, onLogout = remember(scope, enterpriseModeState, ttsController, nav) { { scope.launch {
            // All shared state holders are passed along so the logout routine can act on each of
            // them; it runs inside the coroutine launched on scope.
            logoutAndNavigate(scope, nav, ttsController, userProfileState, enterpriseState, enterpriseMemberState, enterpriseModeState, unreadCountState, formatPendingState, noticePendingState, aiPendingState)
        }
        // launch returns a Job, so an explicit Unit gives the lambda a Unit result.
        Unit
        }
        }, onOpenAbout = remember(nav) { { nav.navigate("about")
        }
        }, hasEnterprise = isEnterpriseBound(enterpriseState.value, enterpriseMemberState.value), enterpriseName = enterpriseState.value?.companyName?.takeIf { it.isNotBlank() }, enterpriseVerified = enterpriseState.value?.verified == true, isEnterprise = enterpriseModeState.value && isEnterpriseBound(enterpriseState.value, enterpriseMemberState.value), onSwitchToEnterprise = remember(enterpriseModeState, nav) { {
            // With no enterprise binding the tap does nothing; isEnterprise likewise needs both
            // the flag and a binding.
            if (isEnterpriseBound(enterpriseState.value, enterpriseMemberState.value)) {
                enterpriseModeState.value = true
                nav.navigate("enterprise") {
                    launchSingleTop = true
                    // The non-inclusive pop keeps home beneath enterprise, so Back returns there,
                    // and single-top stops repeated taps stacking entries.
                    popUpTo("home")
                }
            }
        }
        }, onSwitchToPersonal = remember(enterpriseModeState, nav) { {
            enterpriseModeState.value = false
            nav.navigate("home") {
                launchSingleTop = true
                // Inclusive pop removes the existing home entry too, so a single home entry ends
                // up on top.
                popUpTo("home") { inclusive = true }
            }
        }
        }, onOpenEnterpriseAuth = remember(nav) { { nav.navigate("enterprise_auth")
        }
        }, onOpenBillingSettings = remember(nav) { { nav.navigate("billing_settings")
        }
        }, onOpenInvoiceCenter = remember(nav) { { nav.navigate("invoice_center") } }, onOpenPromoterCenter = remember(nav) { { nav.navigate("promoter_center") } })
    }
}
