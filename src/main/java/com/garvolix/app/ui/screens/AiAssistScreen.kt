/*
 * Shows the AI explanation and contract check for one receipt, driven entirely by the state flow
 * of a view model created for that receipt. The screen builds the view model from the shared
 * repository and the receipt id, collects its state, and asks it to load once. It also hands
 * control back through onLoggedOut as soon as the state reports the session as unauthorized. The
 * body then shows exactly one branch, in priority order: spinner, expired login, a full-screen
 * error with retry, or the results with refresh and disclaimer.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.data.AiCheckResult
import com.garvolix.app.data.AiExplainResult
import com.garvolix.app.ui.components.BackNavigationIcon

/**
 * AI assist screen for one receipt:
 *  - explain: plain-language summary + what it proves / does not prove +
 *    risks, each section shown only when it has content.
 *  - contract check: shown when a check result is present.
 *
 * Both results are ADVISORY — the screen repeats the
 * "AI 整理，请你自己核对后决定" disclaimer.
 */
@Composable
fun AiAssistScreen(
    receiptId: String,
    onBack: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // viewModel reuses an existing instance from the same store, so this factory, and the
    // receiptId it captures, only take effect when the instance is first created.
    val vm: AiAssistViewModel = viewModel(
        factory = viewModelFactory {
            initializer { AiAssistViewModel(Graph.repository, receiptId) }
        },
    )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // is only updated while the screen is visible.
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // Keyed on the flag, so it restarts whenever the flag changes and calls onLoggedOut each time
    // it turns true, including when it is already true on first composition.
    LaunchedEffect(state.unauthorized) {
        if (state.unauthorized) onLoggedOut()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AiAssistTitle() },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // These two header texts sit above the branches, so they show in every state.
            Text("我帮你把这份文件看一遍，用大白话说明白。", style = MaterialTheme.typography.titleMedium)
            // Advisory ownership, stated up front so it is impossible to miss.
            Text("AI 不是律师，不能替你决定；最终以你们双方确认的内容为准。",
                style = MaterialTheme.typography.bodySmall)

            // Order decides precedence: loading hides any stale results, and unauthorized outranks
            // errors. For example, with explain and check both null and error set, the retry
            // branch is shown; with explain present and error set, the results branch is shown
            // with the error line.
            if (state.loading) {
                CircularProgressIndicator()
            } else if (state.unauthorized) {
                Text("登录已过期，请重新登录。", color = MaterialTheme.colorScheme.error)
            } else if (state.explain == null && state.check == null && state.error != null) {
                // Nothing to show at all → one retry for the whole screen.
                Text(state.error!!, color = MaterialTheme.colorScheme.error)
                // Retry calls load, while the results branch offers refresh instead.
                Button(onClick = { vm.load() }, modifier = Modifier.fillMaxWidth()) { RetryLabel() }
            } else {
                // Each explain section is gated on its own content, so an explain with a blank
                // summary and empty lists shows no card at all.
                state.explain?.let { explain ->
                    if (explain.summary.isNotBlank() || explain.keyPoints.isNotEmpty()) {
                        Card(modifier = Modifier.fillMaxWidth().testTag("ai-explain-summary")) {
                            ExplainSummaryContent(explain)
                        }
                    }
                    // A single card covers both lists and appears when either one is non-empty.
                    if (explain.whatItProves.isNotEmpty() || explain.whatItDoesNotProve.isNotEmpty()) {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            ExplainDetailsContent(explain)
                        }
                    }
                    if (explain.risks.isNotEmpty()) {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            ExplainRisksContent(explain)
                        }
                    }
                }
                // Unlike explain, the check card appears whenever a result exists, with no content
                // test.
                state.check?.let { check ->
                    Card(modifier = Modifier.fillMaxWidth().testTag("ai-check")) {
                        CheckContent(check)
                    }
                }
                // An error alongside existing results is flagged here, leaving
                // the results readable.
                state.error?.let { err ->
                    Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // This button is reached even when explain, check and error are all null, so that
                // state shows only refresh and the disclaimer.
                Button(
                    onClick = { vm.refresh() },
                    modifier = Modifier.fillMaxWidth().testTag("ai-refresh"),
                ) { RefreshLabel() }
                // The disclaimer appears only in the results branch, not during loading, after an
                // expired login or on a full-screen error.
                Text(
                    "AI 整理，请你自己核对后决定。",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("ai-assist-disclaimer"),
                )
            }
        }
    }
}

@Composable
private fun AiAssistTitle() {
    Text("AI 帮你看")
}

@Composable
private fun RetryLabel() {
    Text("重试")
}

@Composable
private fun RefreshLabel() {
    Text("重新看一遍")
}

@Composable
private fun ExplainSummaryContent(explain: AiExplainResult) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("大白话说明", style = MaterialTheme.typography.titleSmall)
        Text(explain.summary, style = MaterialTheme.typography.bodyMedium)
        explain.keyPoints.forEach { Text("· $it", style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun ExplainDetailsContent(explain: AiExplainResult) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (explain.whatItProves.isNotEmpty()) {
            Text("能证明什么", style = MaterialTheme.typography.titleSmall)
            explain.whatItProves.forEach { Text("· $it", style = MaterialTheme.typography.bodySmall) }
        }
        if (explain.whatItDoesNotProve.isNotEmpty()) {
            Text("不能证明什么", style = MaterialTheme.typography.titleSmall)
            explain.whatItDoesNotProve.forEach { Text("· $it", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun ExplainRisksContent(explain: AiExplainResult) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("需要留意", style = MaterialTheme.typography.titleSmall)
        explain.risks.forEach { Text("· $it", style = MaterialTheme.typography.bodySmall) }
    }
}

/** The contract check: its overall level, then one entry per issue with its suggestion. */
@Composable
private fun CheckContent(check: AiCheckResult) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("内容检查：${check.level}", style = MaterialTheme.typography.titleSmall)
        check.issues.forEach { issue ->
            Text("· ${issue.title}", style = MaterialTheme.typography.bodyMedium)
            if (issue.suggestion.isNotBlank()) {
                Text(issue.suggestion, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
