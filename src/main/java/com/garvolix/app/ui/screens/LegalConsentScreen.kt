/*
 * Gates further use on consent to the legal texts: a LegalConsentViewModel built on
 * Graph.repository runs check once, and whenever state.accepted turns true, whether from check or
 * from agree, an effect calls onAgree. Until state.legal is loaded only the title, status, error
 * and buttons show, and the agree button stays disabled. Once it is loaded, the three documents'
 * titles and versions appear and agree can be submitted. System back and the secondary text button
 * both call onBack, while decline has its own callback.
 */
package com.garvolix.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * 条款同意关口：核对已同意的版本；版本一致或同意成功后调用 onAgree。
 */
@Composable
fun LegalConsentScreen(
    onAgree: () -> Unit,
    onDecline: () -> Unit,
    onBack: () -> Unit,
    onOpenLegal: () -> Unit,
    secondaryText: String,
) {
    val vm: LegalConsentViewModel = viewModel(
        factory = viewModelFactory { initializer { LegalConsentViewModel(Graph.repository) } }
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current

    // Runs once when the screen enters composition; after that, check runs again only through the
    // error panel's retry.
    LaunchedEffect(Unit) { vm.check() }
    // Accepted is true either when the stored versions already match or after agree succeeds.
    LaunchedEffect(state.accepted) { if (state.accepted) onAgree() }
    // Intercepts system back so it takes the same route as the secondary text button instead of
    // leaving the gate by default.
    BackHandler { onBack() }

    Column(
        Modifier
            .fillMaxSize()
            .background(p.bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("使用协议与隐私政策", style = MaterialTheme.typography.headlineSmall, color = p.ink)
        // Shown when the view model reports that the stored consent does not cover the current
        // versions.
        if (state.needsConsent) {
            HintPanel("条款已更新，请阅读并同意最新版本后继续使用。", isWarning = true)
        }
        // Retry re-runs check, not agree.
        state.error?.let { ErrorBox(it, onRetry = { vm.check() }) }
        if (state.loading) {
            Text("正在确认条款版本…", style = MaterialTheme.typography.bodyMedium, color = p.inkMuted)
        }
        state.legal?.let { legal ->
            PaperCard {
                Text("请阅读以下文本", style = MaterialTheme.typography.titleMedium, color = p.ink)
                // The version numbers come from legal.versions, not from the individual documents.
                Text("《${legal.terms.title}》 版本 ${legal.versions.terms}", style = MaterialTheme.typography.bodyMedium, color = p.inkSoft)
                Text("《${legal.privacy.title}》 版本 ${legal.versions.privacy}", style = MaterialTheme.typography.bodyMedium, color = p.inkSoft)
                Text("《${legal.aiNotice.title}》 版本 ${legal.versions.ai}", style = MaterialTheme.typography.bodyMedium, color = p.inkSoft)
                TextButton(onClick = onOpenLegal, modifier = Modifier.testTag("consent-open-legal")) { Text("查看全文") }
            }
        }
        // agree() does nothing until check has loaded the bundle.
        PrimarySealButton(
            text = if (state.submitting) "提交中…" else "同意并继续",
            onClick = { vm.agree() },
            enabled = state.legal != null && !state.submitting,
            modifier = Modifier.testTag("consent-agree"),
        )
        // Decline only calls the callback; it changes no state in the view model.
        SecondaryPaperButton("不同意", onDecline, Modifier.testTag("consent-decline"))
        // The label is supplied by the caller, but the action is always onBack.
        TextButton(onClick = onBack, modifier = Modifier.testTag("consent-secondary")) { Text(secondaryText) }
    }
}
