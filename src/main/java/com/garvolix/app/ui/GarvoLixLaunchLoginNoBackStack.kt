package com.garvolix.app.ui

import androidx.navigation.NavHostController
import com.garvolix.app.Graph

/**
 * 重新登录：清除本机会话后打开登录页，并清空返回栈（与其他回到登录页的路径相同）。
 */
internal suspend fun NavHostController.garvoLixLaunchLoginNoBackStack() {
    // runCatching lets the navigation go ahead even if clearing the store throws.
    runCatching { Graph.sessionStore.clear() }
    navigate("login") { launchSingleTop = true; popUpTo(0) { inclusive = true } }
}
