package com.garvolix.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

@Composable
fun AiSignoffScreen(
    senderMode: Boolean,
    onBack: () -> Unit,
) {
    // The factory runs only when no view model exists yet for this owner, so senderMode is fixed
    // at first creation; a later value does not rebuild it.
    val vm: AiSignoffViewModel = viewModel(
        factory = viewModelFactory {
            initializer { AiSignoffViewModel(Graph.agreementRepo, senderMode) }
        }
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current
    // Reloads on every resume, so the list catches up after returning from another app or screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshOnResume() }

    // While an event is open, back returns to the event list instead of leaving the screen.
    BackHandler(state.selected != null) {
        vm.set {
            copy(selected = null)
        }
    }

    Scaffold(
        containerColor = p.bg,
        bottomBar = {
            if (senderMode && state.selected == null) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    // Enabled only when not busy, which blocks repeat taps during a request, and
                    // when the recipient phone has exactly 11 characters.
                    PrimarySealButton(
                        text = "生成模拟 AI 建议事件",
                        onClick = vm::aiSuggestionAction,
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
            item { AiSignoffHeader(senderMode, state, vm, onBack, p) }
            state.error?.let { item { ErrorBanner(it) } }
            state.message?.let { item { MessageBanner(it, p) } }

            // Sender and receiver share the list states, but only the sender gets the prompt and
            // separator.
            if (state.selected == null && senderMode) {
                item {
                    SelectPrompt(p, vm, state)
                }
                item { ListSeparator() }
                when {
                    // Loading is checked first, so a loadError stays hidden during a load, and the
                    // empty item appears only with neither.
                    state.loading -> item { LoadingItem(p) }
                    state.loadError != null -> item { LoadErrorItem(vm, state) }
                    // The rows below are keyed by id; LazyColumn rejects duplicate keys, so event
                    // ids must be unique.
                    state.events.isEmpty() -> item { EmptyEventsItem(vm) }
                    else -> items(state.events, key = { it.id }) { ev ->
                        EventItem(ev, vm, p)
                    }
                }
            } else if (state.selected == null) {
                item { ReceiverHint() }
                when {
                    state.loading -> item { LoadingItem(p) }
                    state.loadError != null -> item { LoadErrorItem(vm, state) }
                    state.events.isEmpty() -> item { EmptyEventsItem(vm) }
                    else -> items(state.events, key = { it.id }) { ev ->
                        EventItem(ev, vm, p)
                    }
                }
            }

            // Both list branches need selected == null, so a selected event replaces the list.
            state.selected?.let { ev ->
                item { EventDetail(ev, p, vm, state) }
            }
        }
    }
}

/**
 * Unknown statuses are shown as their raw value.
 */
private fun aiStatusLabel(s: String): String = when (s) {
    "sent" -> "已发送"
    "viewed" -> "已查看"
    "signed" -> "已记录签核意见"
    "declined" -> "已记录拒绝签核意见"
    "signed_with_reservation" -> "已记录签核意见（保留）"
    else -> s
}
