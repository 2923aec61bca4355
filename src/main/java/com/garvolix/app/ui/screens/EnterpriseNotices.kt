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

/**
 * Trims every field except the records, so states that differ only in surrounding whitespace give
 * the same signature. For example, title " Rent " and "Rent" match. An empty record list still
 * leaves a trailing '|'.
 */
fun buildNoticeSignature(s: EnterpriseNoticesState): String = buildString {
    append(s.noticeType)
    append('|')
    append(s.title.trim())
    append('|')
    append(s.recipientPhone.trim())
    append('|')
    append(s.recipientName.trim())
    append('|')
    append(s.f1.trim()); append('|')
    append(s.f2.trim()); append('|')
    append(s.f3.trim()); append('|')
    append(s.f4.trim()); append('|')
    append(s.note.trim()); append('|')
    append(s.records.joinToString("\n") { "${it.speaker}:${it.text}" })
}

/**
 * Unknown types fall back to the raw value.
 */
private fun noticeTypeLabel(t: String): String = when (t) {
    "settlement" -> "结算单通知"
    "handover" -> "交房通知"
    "price_change" -> "价格调整通知"
    "offer" -> "Offer 录用通知"
    else -> t
}

private fun noticeStatusLabel(s: String): String = when (s) {
    "draft" -> "草稿"
    "sent" -> "已发送"
    "delivered" -> "已送达"
    "acknowledged" -> "已确认收到（仅知悉）"
    "objected" -> "有异议"
    else -> s
}

/** notice 页 */
@Composable
fun EnterpriseNoticesScreen(
    senderMode: Boolean,
    onBack: () -> Unit,
) {
    // The initializer runs only when no ViewModel exists yet for this owner, so senderMode is
    // fixed at first creation.
    val vm: EnterpriseNoticesViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EnterpriseNoticesViewModel(Graph.agreementRepo, senderMode) }
        }
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current

    // 首屏与 App 回到前台时刷新，让新收到的通知显示出来。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshOnResume() }

    // 详情打开时，系统返回键应回到列表，而非直接退到主页。
    BackHandler(enabled = state.selected != null) {
        // Does the same as the header's back arrow, so both return from detail to the list.
        vm.set { it.copy(selected = null) }
    }

    Scaffold(containerColor = p.bg, bottomBar = {
        if (senderMode && state.selected == null) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                PrimarySealButton(
                    title = "发送通知",
                    onClick = vm::send,
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth().testTag("a6-send-fixed"),
                )
            }
        }
    }) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(p.bg).padding(pad).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
        item {
            com.garvolix.app.ui.components.RoleEntryHeader(
                title = if (senderMode) "原始通知编排" else "我的通知",
                subtitle = if (senderMode) "输入原始通知" else "收件箱（回执默认等同按钮盖章；仅「知悉」需单独按并填姓名）",
                onBack = { if (state.selected != null) vm.set { it.copy(selected = null) } else onBack() },
                trailing = {},
            )
        }
        state.error?.let { item { errorBanner(it) } }
        state.message?.let { item { messageBanner(it, p) } }

        if (state.selected == null && senderMode) {
            if (!state.organizing) item { draftForm(vm, state, p) }
            else item { organizingForm(p, vm, state) }
        }

        if (state.selected == null) {
            item { composeActions(senderMode, vm) }
            // Precedence is loading, then load error, then empty, then the list, so only one of
            // these ever shows.
            if (state.loading) item { loadingIndicator(p) }
            else if (state.loadError != null) item { loadErrorView(vm, state) }
            else if (state.items.isEmpty()) item { emptyView(vm) }
            else items(state.items, key = { it.id }) { notice ->
                noticeItem(notice, vm, senderMode, p)
            }
        }

        // Copied into a local because state is a delegated property, and smart casts do not apply
        // to delegated properties.
        val sel = state.selected
        if (sel != null) item { detailView(sel, p, senderMode, vm, state) }
    }
    }
}
