/*
 * Shows one legal document at a time, picked by filter chips, from a bundle that LegalViewModel
 * loads from Graph.repository. Each chip calls vm.select with a key, and state.selected decides
 * which of terms, privacy and AI notice is rendered. The bundle is loaded once on first
 * composition and again only through the error panel's retry. Until it arrives, only the header,
 * chips and loading or error text show.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.SubpageHeader
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/** 法律文本：使用协议 / 隐私政策 / AI 说明，按标签切换。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LegalScreen(onBack: () -> Unit) {
    val vm: LegalViewModel = viewModel(
        factory = viewModelFactory { initializer { LegalViewModel(Graph.repository) } }
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current

    // Keyed on Unit, so the load happens once per entry into composition, not on every tab switch.
    LaunchedEffect(Unit) { vm.load() }

    Column(
        Modifier
            .fillMaxSize()
            .background(p.bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SubpageHeader(title = "使用协议与隐私政策", onBack = onBack)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These keys must match the when branches below: "privacy" and "ai" are matched there,
            // while "terms" reaches its document through the else branch.
            listOf("terms" to "使用协议", "privacy" to "隐私政策", "ai" to "AI 说明").forEach { (key, label) ->
                FilterChip(
                    selected = state.selected == key,
                    onClick = { vm.select(key) },
                    label = { Text(label) },
                    modifier = Modifier.testTag("legal-tab-$key"),
                )
            }
        }
        state.error?.let { ErrorBox(it, onRetry = { vm.load() }) }
        if (state.loading) {
            Text("加载中…", style = MaterialTheme.typography.bodyMedium, color = p.inkMuted)
        }
        // Any selected value other than "privacy" or "ai" shows the terms, so an unknown or unset
        // key still renders a document instead of nothing.
        state.legal?.let { legal ->
            val doc = when (state.selected) {
                "privacy" -> legal.privacy
                "ai" -> legal.aiNotice
                else -> legal.terms
            }
            PaperCard {
                Text(doc.title, style = MaterialTheme.typography.titleMedium, color = p.ink)
                // This version is the document's own field, while the consent screen shows the
                // versions from legal.versions.
                Text("版本 ${doc.version}", style = MaterialTheme.typography.labelMedium, color = p.inkMuted)
                Text(doc.text, style = MaterialTheme.typography.bodyMedium, color = p.inkSoft)
            }
        }
    }
}
