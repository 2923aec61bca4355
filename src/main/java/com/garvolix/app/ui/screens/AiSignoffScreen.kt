/*
 * Renders the AI sign-off screen in one of two modes: a sender who picks an event type and a
 * recipient and then creates a mock suggestion event, or a recipient who sees a disclaimer and the
 * incoming events. Every part of the UI reads one AiSignoffState collected from
 * AiSignoffViewModel. Changes go back through vm.set with copy lambdas, or through load, select
 * and create. A non-null selected event replaces the list with a single detail card, and both back
 * paths clear it before the screen is left. refreshOnResume is called on every ON_RESUME event.
 */
package com.garvolix.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import com.garvolix.app.data.AiSignoffEventView
import com.garvolix.app.ui.components.EmptyBox
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.LoadingIndicator
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.theme.GarvoLixPalette
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

@Composable
fun AiSignoffScreen(
    senderMode: Boolean,
    onBack: () -> Unit,
) {
    // The factory runs only when no ViewModel of this class exists yet for the owner under the
    // default key, so senderMode is captured once; a later call with a different senderMode reuses
    // the existing instance.
    val vm: AiSignoffViewModel = viewModel(
        factory = viewModelFactory {
            initializer { AiSignoffViewModel(Graph.agreementRepo, senderMode) }
        }
    )
    // Collection pauses while the lifecycle is below STARTED, so state changes made in that time
    // appear only after the screen returns.
    val state by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshOnResume() }

    // While an event is open, back returns to the event list instead of leaving the screen.
    BackHandler(state.selected != null) {
        // Clearing selected also disables this BackHandler, so the next back press goes to the
        // outer handler and leaves the screen.
        vm.set {
            copy(selected = null)
        }
    }

    // The create button appears only for senders on the list view. It stays disabled while busy
    // and until the phone field holds exactly 11 characters; for example, a 10-character entry
    // keeps it off.
    Scaffold(
        containerColor = p.bg,
        bottomBar = {
            if (senderMode && state.selected == null) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    PrimarySealButton(
                        text = "生成模拟 AI 建议事件",
                        onClick = vm::create,
                        modifier = Modifier.fillMaxWidth().testTag("a9-create-fixed"),
                        enabled = !state.busy && state.recipientPhone.length == 11,
                    )
                }
            }
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(p.bg)
                .padding(pad)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The header comes first in every mode. The error and message banners each add an item
            // only when their value is non-null.
            item { AiSignoffHeader(senderMode, state, vm, onBack, p) }
            state.error?.let { item { ErrorBanner(it) } }
            state.message?.let { item { MessageBanner(it, p) } }

            // The sender list shows the form and a divider above the events, and the recipient
            // list shows the hint instead. The checks run in order: loading, then loadError, then
            // empty, then events, so loading wins even when a stale loadError is still set.
            if (state.selected == null && senderMode) {
                item {
                    SelectPrompt(p, vm, state)
                }
                item { ListSeparator() }
                when {
                    // Events are keyed by id so rows keep their identity when the list changes;
                    // LazyColumn rejects two items with the same key.
                    state.loading -> item { LoadingIndicator(p) }
                    state.loadError != null -> item { LoadErrorItem(vm, state) }
                    state.events.isEmpty() -> item { EmptyEventsItem(vm) }
                    else -> items(state.events, key = { it.id }) { ev ->
                        EventItem(ev, vm, p)
                    }
                }
            } else if (state.selected == null) {
                item { ReceiverHint() }
                when {
                    state.loading -> item { LoadingIndicator(p) }
                    state.loadError != null -> item { LoadErrorItem(vm, state) }
                    state.events.isEmpty() -> item { EmptyEventsItem(vm) }
                    else -> items(state.events, key = { it.id }) { ev ->
                        EventItem(ev, vm, p)
                    }
                }
            }

            // With an event selected, neither branch above runs, so only the header, the banners
            // and this detail card are shown.
            state.selected?.let { ev ->
                item { PaperCard(Modifier.fillMaxWidth()) { AiSignoffEventContent(ev, p, state, vm) } }
            }
        }
    }
}

/**
 * Maps status codes to display labels. An unknown code falls through to the raw string, so
 * "archived" would be shown as "archived".
 */
private fun aiStatusLabel(s: String): String = when (s) {
    "sent" -> "已发送"
    "viewed" -> "已查看"
    "signed" -> "已记录签核意见"
    "declined" -> "已记录拒绝签核意见"
    "signed_with_reservation" -> "已记录签核意见（保留）"
    else -> s
}

@Composable
private fun AiSignoffHeader(senderMode: Boolean, state: AiSignoffState, vm: AiSignoffViewModel, onBack: () -> Unit, p: GarvoLixPalette) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With an event open, back returns to the list, as the system back does.
        TextButton(onClick = { if (state.selected != null) vm.set { copy(selected = null) } else onBack() }) { Text("返回") }
        // The title depends on senderMode alone, so it does not change when an event is opened.
        Text(if (senderMode) "AI 签核 · 发起" else "AI 签核 · 待我签核", color = p.ink, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun ErrorBanner(error: String) {
    HintPanel(error, isWarning = true)
}

@Composable
private fun MessageBanner(message: String, p: GarvoLixPalette) {
    Text(message, color = p.pineGreen, style = MaterialTheme.typography.bodyMedium)
}

/** Sender form: event type and the recipient the mock AI suggestion goes to. */
@Composable
private fun SelectPrompt(p: GarvoLixPalette, vm: AiSignoffViewModel, state: AiSignoffState) {
    PaperCard(Modifier.fillMaxWidth()) {
        Text("选择事件类型与签核人", color = p.ink, fontWeight = FontWeight.Bold)
        // A chip is marked selected by comparing state.eventType with its code. If eventType holds
        // a code outside these four, no chip appears selected.
        listOf("procurement_gate" to "采购门禁", "security_gate" to "安全门禁", "supplier_gate" to "供应商准入", "compliance_gate" to "合规门禁").forEach { (t, label) ->
            FilterChip(selected = state.eventType == t, onClick = { vm.set { copy(eventType = t) } }, label = { Text(label) })
        }
        // Each keystroke is written into state untrimmed and unfiltered, and the create button's
        // 11-character check reads this raw text.
        OutlinedTextField(
            value = state.recipientPhone,
            onValueChange = { vm.set { copy(recipientPhone = it) } },
            modifier = Modifier.fillMaxWidth().testTag("a9-recipient-phone"),
            label = { Text("签核人手机号（11 位）") },
        )
        OutlinedTextField(
            value = state.recipientName,
            onValueChange = { vm.set { copy(recipientName = it) } },
            modifier = Modifier.fillMaxWidth().testTag("a9-recipient-name"),
            label = { Text("签核人姓名") },
        )
    }
}

@Composable
private fun ListSeparator() {
    HorizontalDivider()
}

@Composable
private fun LoadErrorItem(vm: AiSignoffViewModel, state: AiSignoffState) {
    // orEmpty covers the nullable type; this item is only placed when loadError is set. Retry
    // reruns load.
    ErrorBox(state.loadError.orEmpty(), onRetry = { vm.load() })
}

@Composable
private fun EmptyEventsItem(vm: AiSignoffViewModel) {
    // The refresh action reruns load.
    EmptyBox("暂无签核事件", "刷新") { vm.load() }
}

@Composable
private fun EventItem(ev: AiSignoffEventView, vm: AiSignoffViewModel, p: GarvoLixPalette) {
    // Tapping passes the event to select; the screen shows the detail card whenever state.selected
    // is non-null.
    PaperCard(Modifier.fillMaxWidth(), onClick = { vm.select(ev) }) {
        Text(ev.title, color = p.ink, fontWeight = FontWeight.Bold)
        // The signer is signerName, or the masked phone when the name is blank, or an empty string
        // when that is null too. For example, a blank name with no phone leaves the label ending
        // in the prefix and a space.
        Text("${aiStatusLabel(ev.status)} · 签核人 ${ev.signerName.ifBlank { ev.signerPhoneMasked ?: "" }}", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun ReceiverHint() {
    // Shown only to recipients, above the event list, in place of the sender form.
    HintPanel("签核仅记录你已查看/确认材料，不构成审批或同意。")
}
