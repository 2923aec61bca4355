/*
 * Draws the app's three-tab bottom navigation bar, or nothing at all when showBottomBar is false.
 * Each tab navigates by route string through the shared NavHostController with launchSingleTop, so
 * tapping the tab that is already open does not stack a second copy of its screen. The caller owns
 * every state holder passed in. The bar reads currentRoute to highlight a tab and unreadCount for
 * the messages badge, and writes back only to enterpriseMode, from the home tab.
 */
package com.garvolix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.data.EnterpriseMemberInfo
import com.garvolix.app.ui.theme.GarvoLixPalette

@Composable
internal fun AppRootBottomBar(
    showBottomBar: Boolean,
    p: GarvoLixPalette,
    currentRoute: String?,
    enterpriseMode: MutableState<Boolean>,
    nav: NavHostController,
    enterprise: MutableState<EnterpriseEntity?>,
    enterpriseMember: MutableState<EnterpriseMemberInfo?>,
    unreadCount: MutableIntState
) {
    if (showBottomBar) {
                NavigationBar(containerColor = p.surface) {
                    // One color set is built here and shared by all three items, so selected and
                    // unselected tabs look alike across the bar.
                    val itemColors = NavigationBarItemDefaults.colors(
                        selectedIconColor = p.sealRed,
                        selectedTextColor = p.sealRed,
                        indicatorColor = p.sealRedSoft,
                        unselectedIconColor = p.inkMuted,
                        unselectedTextColor = p.inkMuted
                    )
                    // The home tab stays highlighted on either home route, so the enterprise
                    // screen counts as home. For example, if enterpriseMode is true but
                    // isEnterpriseBound returns false, the destination is home and the flag is
                    // cleared, so later taps also go to home until something sets the mode again.
                    NavigationBarItem(
                        selected = currentRoute == "home" || currentRoute == "enterprise",
                        onClick = {
                            // 企業に未連携なら企業モードを解除し、通常のホームへ戻す
                            val entReady = isEnterpriseBound(enterprise.value, enterpriseMember.value)
                            val destination = if (enterpriseMode.value && entReady) "enterprise" else "home"
                            if (!entReady) enterpriseMode.value = false
                            nav.navigate(destination) {
                                launchSingleTop = true
                            }
                        },
                        icon = { Icon(Icons.Default.Home, "ホーム") },
                        label = { Text("ホーム") },
                        colors = itemColors
                    )
                    // The badge appears only when the count is above zero, so zero or a negative
                    // count leaves a bare icon. Any positive count is printed in full, so 120
                    // shows as 120.
                    NavigationBarItem(
                        selected = currentRoute == "messages",
                        onClick = { nav.navigate("messages") { launchSingleTop = true } },
                        icon = {
                            BadgedBox(badge = {
                                if (unreadCount.intValue > 0) Badge { Text("${unreadCount.intValue}", fontSize = 8.sp) }
                            }) { Icon(Icons.Default.Email, "メッセージ") }
                        },
                        label = { Text("メッセージ") },
                        colors = itemColors
                    )
                    // The profile tab is highlighted only on the exact profile route.
                    NavigationBarItem(
                        selected = currentRoute == "profile",
                        onClick = { nav.navigate("profile") { launchSingleTop = true } },
                        icon = { Icon(Icons.Default.Person, "マイページ") },
                        label = { Text("マイページ") },
                        colors = itemColors
                    )
                }
            }
    }
