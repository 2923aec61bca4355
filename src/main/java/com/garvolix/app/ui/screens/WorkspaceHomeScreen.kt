/*
 * Renders the personal workspace home as one lazy column: greeting, to-do card, document-start
 * actions, search and status filter, then the document list. The document list and its query,
 * filter, loading, error and unauthorized flags come from WorkspaceHomeViewModel, which is
 * reloaded on each resume. Pending counts and all navigation come in as parameters. Two remembered
 * flags live only here. showMore opens the new-document menu, which clears it again after any
 * pick. showTodoInboxes is handed to the to-do card. Status filtering is applied in this function
 * to the items already loaded.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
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
import com.garvolix.app.data.ReceiptRepository
import com.garvolix.app.data.ReceiptStatus
import com.garvolix.app.ui.components.EmptyBox
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.components.StatusBadge
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * 个人工作台：待我处理、发起新文书、搜索与筛选我的文书。
 */
@Composable
fun WorkspaceHomeScreen(
    userName: String,
    onReloginClick: () -> Unit,
    onReceiptDraft: () -> Unit,
    onAiDraft: () -> Unit,
    onDraftOpen: (String) -> Unit,
    onOpenSettlementDraft: () -> Unit,
    onAgreementOpen: (String) -> Unit,
    onLogout: () -> Unit,
    formatPendingCount: Int,
    noticePendingCount: Int,
    aiPendingCount: Int,
    onNoticesInbox: () -> Unit,
    onFormatInbox: () -> Unit,
    onAiSignoffInbox: () -> Unit,
    onListeningConfirm: () -> Unit,
) {
    // The factory builds the view model around Graph.agreementRepo. viewModel() returns the
    // existing instance for the current owner, so the factory runs only when none exists yet.
    val vm: WorkspaceHomeViewModel = viewModel(
        factory = viewModelFactory { initializer { WorkspaceHomeViewModel(Graph.agreementRepo) } }
    )
    // Collection pauses while the lifecycle is below STARTED, and each read of state through the
    // delegate gets the latest collected value.
    val state by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current
    // remember keeps these flags across recompositions only, not across configuration changes, so
    // both start false again after one.
    val showMore = remember { mutableStateOf(false) }
    val showTodoInboxes = remember { mutableStateOf(false) }

    // Reloads on every return, e.g. after creating or signing a document.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }

    // The first argument of each item is the key that openTodoInbox switches on, so the two must
    // stay in step. Each label also embeds its count.
    val todos = listOf(
        HomeTodoItem("notices", "企业通知回执（$noticePendingCount）", noticePendingCount, "home-todo-notices"),
        HomeTodoItem("format", "格式合同确认（$formatPendingCount）", formatPendingCount, "home-todo-format"),
        HomeTodoItem("ai", "AI 门禁签核（$aiPendingCount）", aiPendingCount, "home-todo-ai"),
    )
    // With counts 2, 0 and 1, totalPending is 3, activeItems holds notices and ai, and emptyItems
    // holds format. A negative count lands in emptyItems but still lowers the total.
    val todoSummary = HomeTodoSummary(
        totalPending = todos.sumOf { it.pendingCount },
        activeItems = todos.filter { it.pendingCount > 0 },
        emptyItems = todos.filter { it.pendingCount <= 0 },
    )
    // The lambda is rebuilt only when one of the three callbacks changes. Any key other than
    // notices or format, including ai, opens the AI sign-off inbox.
    val openTodoInbox: (String) -> Unit = remember(onNoticesInbox, onFormatInbox, onAiSignoffInbox) {
        { key ->
            when (key) {
                "notices" -> onNoticesInbox()
                "format" -> onFormatInbox()
                else -> onAiSignoffInbox()
            }
        }
    }
    // "all" shows every item; any other filter is a status name.
    val shown = if (state.filter == "all") state.items else state.items.filter { it.status == state.filter }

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
                Text("你好，$userName", style = MaterialTheme.typography.headlineSmall, color = p.ink)
                TextButton(onClick = onLogout, modifier = Modifier.testTag("home-logout")) { Text("切换账号") }
            }
        }

        // When the session is unauthorized, only the greeting row and this re-login card are
        // emitted.
        if (state.unauthorized) {
            item {
                PaperCard(Modifier.testTag("home-unauthorized")) {
                    Text("登录已失效，请重新登录。", style = MaterialTheme.typography.bodyMedium, color = p.ink)
                    PrimarySealButton("重新登录", onReloginClick, Modifier.testTag("home-relogin"))
                }
            }
            // Returning here skips every later item, so the to-do card, actions, search and list
            // all stay hidden.
            return@LazyColumn
        }

        item {
            PaperCard {
                // The content is built from the summary and then invoked with this PaperCard's
                // column scope as its argument.
                WorkspaceTodoCardContent(todoSummary, p, openTodoInbox, showTodoInboxes)(this)
            }
        }

        item {
            PrimarySealButton("开收条（当面确认）", onReceiptDraft, Modifier.testTag("home-receipt-draft"))
        }
        item {
            SecondaryPaperButton("AI 辅助起草", onAiDraft, Modifier.testTag("home-ai-draft"))
        }
        // This button flips showMore. The menu below also sets it back to false after any choice.
        item {
            SecondaryPaperButton(
                if (showMore.value) "收起" else "发起其他文书",
                { showMore.value = !showMore.value },
                Modifier.testTag("home-more"),
            )
        }
        if (showMore.value) {
            item {
                PaperCard {
                    // onDraftOpen receives the C2C kind key chosen in the menu.
                    NewDocumentMenuContent(
                        p = p,
                        onStartSettlement = onOpenSettlementDraft,
                        onOpenListeningConfirm = onListeningConfirm,
                        onStartC2c = onDraftOpen,
                        showMore = showMore,
                    )
                }
            }
        }

        item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each edit goes to vm.onQuery. The separate button below calls vm.load().
                OutlinedTextField(
                    value = state.query,
                    onValueChange = { vm.onQuery(it) },
                    modifier = Modifier.weight(1f).testTag("home-search"),
                    label = { Text("搜索我的文书") },
                    singleLine = true,
                )
                TextButton(onClick = { vm.load() }, modifier = Modifier.testTag("home-search-submit")) { Text("搜索") }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Apart from all, each key is both a status name matched against item status in
                // shown and the input to ReceiptStatus.of for its chip label.
                listOf("all", "draft", "invited", "completed").forEach { key ->
                    FilterChip(
                        selected = state.filter == key,
                        onClick = { vm.onFilter(key) },
                        label = { Text(if (key == "all") "全部" else ReceiptStatus.of(key).label) },
                        modifier = Modifier.testTag("home-filter-$key"),
                    )
                }
            }
        }

        // Loading is checked before error, and error before emptiness, so exactly one of these
        // four branches shows at a time.
        if (state.loading) {
            item { Text("加载中…", style = MaterialTheme.typography.bodyMedium, color = p.inkMuted) }
        } else if (state.error != null) {
            item { ErrorBox(state.error.orEmpty(), onRetry = { vm.load() }) }
        } else if (shown.isEmpty()) {
            item { EmptyBox("还没有符合条件的文书") }
        } else {
            // Items are keyed by id, so each id must be unique within shown, because lazy list
            // keys must be unique.
            items(shown, key = { it.id }) { ag ->
                PaperCard(Modifier.testTag("home-item-${ag.id}"), onClick = { onAgreementOpen(ag.id) }) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A blank title shows a placeholder. Weight 1f gives the title the
                        // remaining width, so the badge stays at the row's end.
                        Text(
                            ag.title.ifBlank { "未命名文书" },
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall,
                            color = p.ink,
                        )
                        StatusBadge(ag.status)
                    }
                    // The amount is formatted from cents by ReceiptRepository.money, and a blank
                    // counterparty shows as a dash.
                    Text(
                        "${ReceiptRepository.money(ag.amountCents)} · ${ag.counterparty.ifBlank { "—" }} · ${ag.occurredOn}",
                        style = MaterialTheme.typography.bodySmall,
                        color = p.inkMuted,
                    )
                }
            }
        }
    }
}
