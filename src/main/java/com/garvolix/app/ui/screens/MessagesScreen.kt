/*
 * Lists the user's messages with an all / unread-only filter, using a MessagesViewModel built on
 * Graph.agreementRepo and reloaded on every resume. Tapping a card asks the view model to mark it
 * read and navigates right away, without waiting for that call; its completion callback reloads
 * the list and calls onRefreshProfile so counts elsewhere update. "Read all" passes only
 * onRefreshProfile as its callback. The list is a LazyColumn whose header, filter row, error and
 * empty/loading rows are separate items ahead of the messages.
 */
package com.garvolix.app.ui.screens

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
import com.garvolix.app.data.Message
import com.garvolix.app.ui.components.EmptyBox
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * 消息信箱：全部 / 仅未读，点开即标记已读并跳转；全部已读。已读后刷新资料，让底栏未读数跟上。
 */
@Composable
fun MessagesScreen(
    onAgreementClick: (String) -> Unit,
    onRefreshProfile: () -> Unit,
    onMessageClick: (Message) -> Unit,
) {
    val vm: MessagesViewModel = viewModel(
        factory = viewModelFactory { initializer { MessagesViewModel(Graph.agreementRepo) } }
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current

    // Reloads on every return, so messages read on the way show as read.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(p.bg).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(
                Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("消息", style = MaterialTheme.typography.headlineSmall, color = p.ink)
                // Unlike the per-message callback, this one does not call vm.load itself.
                TextButton(
                    onClick = { vm.markAllRead { onRefreshProfile() } },
                    modifier = Modifier.testTag("messages-read-all"),
                ) { Text("全部已读") }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips call load with an explicit flag to switch the filter, while other
                // calls use load with no argument.
                FilterChip(selected = !state.unreadOnly, onClick = { vm.load(false) }, label = { Text("全部") })
                FilterChip(selected = state.unreadOnly, onClick = { vm.load(true) }, label = { Text("仅未读") })
            }
        }
        // Retry calls load with no argument rather than repeating the current filter flag
        // explicitly.
        state.error?.let { item { ErrorBox(it, onRetry = { vm.load() }) } }
        // Loading text appears only while the list is empty, so a reload with items on screen
        // keeps showing them; an empty list with an error shows just the error, because the empty
        // box also needs error to be null.
        if (state.loading && state.items.isEmpty()) {
            item { Text("加载中…", style = MaterialTheme.typography.bodyMedium, color = p.inkMuted) }
        } else if (state.items.isEmpty() && state.error == null) {
            item { EmptyBox(if (state.unreadOnly) "没有未读消息" else "暂无消息") }
        }
        // Keying by id lets Compose keep each card's identity when a reload reorders or removes
        // messages; ids must be unique or LazyColumn fails.
        items(state.items, key = { it.id }) { m ->
            PaperCard(
                Modifier.testTag("message-${m.id}"),
                onClick = {
                    vm.markRead(m.id) { vm.load(); onRefreshProfile() }
                    val tid = m.targetId?.trim()?.takeIf { it.isNotEmpty() }
                    // Agreement messages open the agreement directly; others go through the
                    // message router.
                    if (m.targetType == "agreement" && tid != null) onAgreementClick(tid) else onMessageClick(m)
                },
            ) {
                // Unread messages are marked twice: a bold title and a red "未读" label on the
                // right.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title the remaining width, so the unread label keeps
                    // its place at the row's end.
                    Text(
                        m.title,
                        modifier = Modifier.weight(1f),
                        color = p.ink,
                        style = MaterialTheme.typography.titleSmall.copy(
                            fontWeight = if (m.isRead) FontWeight.Normal else FontWeight.Bold,
                        ),
                    )
                    if (!m.isRead) Text("未读", color = p.sealRed, style = MaterialTheme.typography.labelMedium)
                }
                // A blank summary is skipped so no empty line is drawn.
                if (m.summary.isNotBlank()) {
                    Text(m.summary, color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
                }
                // createdAt is shown as the raw string, with no date formatting.
                m.createdAt?.let { Text(it, color = p.inkMuted, style = MaterialTheme.typography.labelSmall) }
            }
        }
    }
}
