/*
 * Reads the stored AI consent flag, then opens the personal AI draft route if consent is recorded,
 * or the consent route otherwise.
 */
package com.garvolix.app.ui

import androidx.navigation.NavHostController

import com.garvolix.app.Graph

import kotlinx.coroutines.CoroutineScope

/** 检查 AI 同意状态后跳转 */
internal class GarvoLixAiConsentRedirect(
    private val nav: NavHostController,
) {
    suspend operator fun CoroutineScope.invoke() {
        if (Graph.sessionStore.hasAiConsent()) {
            nav.navigate(Routes.draft("ai", "personal"))
        } else {
            nav.navigate("ai_consent")
        }
    }
}
