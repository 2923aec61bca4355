/*
 * Shows format contract confirmations in one of two modes fixed by senderMode: a sender picks a
 * template and a recipient and initiates, and a recipient works through an inbox. Both modes list
 * documents held by EnterpriseFormatViewModel, and tapping one calls select. A non-null selected
 * replaces the form and list with FormatDocReviewContent until it is cleared. Back first closes an
 * open document and only then leaves. All state lives in the view model; the screen reads it and
 * sends edits through set.
 */
package com.garvolix.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.ui.components.EmptyBox
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.LoadingIndicator
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * 格式合同确认：发起方选模板与接收人发起，并查看已发出的文书；接收方查看收件箱，
 * 打开文书后逐项确认、个人确认或提问。
 */
@Composable
fun EnterpriseFormatScreen(senderMode: Boolean, onBack: () -> Unit) {
    // senderMode is captured by the factory only when the instance is first created; viewModel
    // without a key returns the existing instance from the same store owner.
    val vm: EnterpriseFormatViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EnterpriseFormatViewModel(Graph.agreementRepo, senderMode) }
        }
    )
    // The State itself is kept alongside the delegated value because FormatDocReviewContent takes
    // the State and reads the latest value on its own.
    val stateRef = vm.state.collectAsStateWithLifecycle()
    val state by stateRef
    val p = LocalGarvoLixPalette.current

    // Runs on every ON_RESUME, including the first one after the screen appears, so
    // refreshOnResume is called each time the screen comes back to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshOnResume() }
    // An open document closes before the screen is left.
    BackHandler(enabled = state.selected != null) { vm.set { copy(selected = null) } }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(p.bg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This does the same as the BackHandler above: with a document open the button
                // only closes it, and otherwise onBack leaves the screen.
                TextButton(onClick = { if (state.selected != null) vm.set { copy(selected = null) } else onBack() }) { Text("返回") }
                Text(if (senderMode) "格式合同确认 · 发起" else "格式合同确认 · 待我确认", color = p.ink, style = MaterialTheme.typography.titleLarge)
            }
        }
        // error and message are independent, so both banners can show at once, above either the
        // review card or the list.
        state.error?.let { item { HintPanel(it, isWarning = true) } }
        state.message?.let { item { Text(it, color = p.pineGreen, style = MaterialTheme.typography.bodyMedium) } }

        val sel = state.selected
        if (sel != null) {
            // With a document open, only the header, banners and review card are emitted;
            // returning from the LazyColumn builder skips the initiate form and the list.
            item { PaperCard(Modifier.fillMaxWidth()) { FormatDocReviewContent(sel, p, vm, stateRef) } }
            return@LazyColumn
        }

        if (senderMode) {
            item {
                PaperCard(Modifier.fillMaxWidth()) {
                    Text("发起格式合同确认书", fontWeight = FontWeight.Bold)
                    // One chip per template. A chip shows as selected when its templateKey equals
                    // the one in state, so clicking a chip moves the selection to it.
                    state.templates.forEach { t ->
                        FilterChip(
                            selected = state.templateKey == t.templateKey,
                            onClick = { vm.set { copy(templateKey = t.templateKey) } },
                            label = { Text("${t.title} ${t.version}") },
                            modifier = Modifier.testTag("a5-template-${t.templateKey}"),
                        )
                    }
                    OutlinedTextField(
                        value = state.recipientPhone,
                        onValueChange = { vm.set { copy(recipientPhone = it) } },
                        modifier = Modifier.fillMaxWidth().testTag("a5-recipient-phone"),
                        label = { Text("接收人手机号") },
                    )
                    OutlinedTextField(
                        value = state.recipientName,
                        onValueChange = { vm.set { copy(recipientName = it) } },
                        modifier = Modifier.fillMaxWidth().testTag("a5-recipient-name"),
                        label = { Text("接收人姓名") },
                    )
                    // enabled depends only on busy. The phone, name and chosen template are not
                    // checked on this screen before initiate is called.
                    PrimarySealButton(
                        text = "发起",
                        onClick = { vm.initiate() },
                        modifier = Modifier.testTag("a5-initiate"),
                        enabled = !state.busy,
                    )
                }
            }
        }

        val loadError = state.loadError
        // The first matching case wins: loading hides any stale loadError, and the empty box shows
        // only when loading is done with no error. Both the error box and the empty box retry
        // through load.
        when {
            state.loading -> item { LoadingIndicator(p) }
            loadError != null -> item { ErrorBox(loadError, onRetry = { vm.load() }) }
            state.docs.isEmpty() -> item { EmptyBox(if (senderMode) "暂无已发起的确认书" else "暂无待确认的确认书", "刷新") { vm.load() } }
            else -> items(state.docs, key = { it.id }) { doc ->
                PaperCard(Modifier.fillMaxWidth(), onClick = { vm.select(doc) }) {
                    Text("${doc.templateKey} ${doc.templateVersion} · ${doc.status}", fontWeight = FontWeight.Bold)
                    // Sender mode names the recipient and falls back to the masked phone when the
                    // name is blank, or to an empty string when that is null. Recipient mode does
                    // the same for the sender.
                    Text(
                        if (senderMode) "接收人：${doc.recipientName.ifBlank { doc.recipientPhoneMasked ?: "" }}"
                        else "发起方：${doc.senderName.ifBlank { doc.senderPhoneMasked ?: "" }}",
                        color = p.inkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
