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
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.garvolix.app.Graph
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * Returns the first failing rule's message, or null when the form may be sent. Organizing and the
 * title are checked before any type-specific field.
 */
fun validateEnterpriseRequestForm(s: EnterpriseRequestsState): String? {
    if (!s.organizing) return "请先完成听原话并整理申请单"
    if (s.title.isBlank()) return "标题为空：请核对原话后填写，不能用空标题提交"
    if (!s.titleEdited) return "标题仍是系统默认：请先核对/修改标题，确认这是你的内容再提交"
    when (s.appType) {
        "leave" -> {
            // Trimmed text must parse as a positive Int, so "", "0", "-2" and "1.5" are all
            // rejected.
            if (s.days.trim().toIntOrNull()?.let { it > 0 } != true) return "请填写大于 0 的请假天数"
            if (s.startDate.trim().isBlank()) return "请填写开始日期"
            if (s.endDate.trim().isBlank()) return "请填写结束日期"
        }
        "reimbursement" -> {
            // Parsed as Double: "0.5" passes, while "0", "abc" and "NaN" fail because the
            // comparison is false.
            if (s.amountYuan.trim().toDoubleOrNull()?.let { it > 0.0 } != true) return "请填写大于 0 的报销金额"
            if (s.detail.trim().isBlank()) return "请填写报销明细"
        }
        "purchase_payment" -> {
            if (s.amountYuan.trim().toDoubleOrNull()?.let { it > 0.0 } != true) return "请填写大于 0 的采购付款金额"
            if (s.poNumber.trim().isBlank()) return "请填写采购单号"
            if (s.termDays.trim().toIntOrNull()?.let { it > 0 } != true) return "请填写大于 0 的账期天数"
        }
        else -> {
            if (s.docCount.trim().toIntOrNull()?.let { it > 0 } != true) return "请填写大于 0 的文件份数"
            if (s.fileType.trim().isBlank()) return "请填写文件类型"
            if (s.sealType.trim().isBlank()) return "请填写用印类型"
        }
    }
    return null
}

/**
 * An unknown type code is shown as the raw string, never blank.
 */
private fun typeLabel(t: String) = when (t) {
    "leave" -> "请假申请"
    "reimbursement" -> "报销申请"
    "seal" -> "用印申请"
    "purchase_payment" -> "采购付款申请"
    else -> t
}

private fun statusLabel(s: String) = when (s) {
    "draft" -> "草稿"
    "pending" -> "待审批"
    "approved" -> "通过"
    "rejected" -> "驳回"
    "returned" -> "退回补正"
    "withdrawn" -> "已撤回"
    else -> s
}

/**
 * These three match statusLabel today; any other status falls back to it.
 */
private fun resultCopy(status: String): String = when (status) {
    "rejected" -> "驳回"
    "returned" -> "退回补正"
    "approved" -> "通过"
    else -> statusLabel(status)
}

@Composable
fun EnterpriseRequestsScreen(onBack: () -> Unit) {
    val vm: EnterpriseRequestsViewModel = viewModel {
        EnterpriseRequestsViewModel(Graph.agreementRepo)
    }
    val s by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current
    // 从别的页面回到本页时自动刷新（首次 ON_RESUME 不刷新）
    var resumedOnce by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.load() }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The first ON_RESUME is skipped because the LaunchedEffect above already did the initial
        // load. Only later resumes reload, with load(true).
        if (resumedOnce) vm.load(true) else resumedOnce = true
    }
    // 详情页优先返回列表，而不是退出整个申请功能。
    BackHandler(enabled = s.selected != null) { vm.closeDetail() }

    Scaffold(
        containerColor = p.bg,
        bottomBar = {
            if (s.selected == null && s.tab == "create") {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SecondaryPaperButton(
                        text = "先存草稿",
                        onClick = { vm.submit(false) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("a4-save-draft-fixed"),
                        enabled = !s.busy,
                    )
                    PrimarySealButton(
                        text = "提交审批",
                        onClick = { vm.submit(true) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("a4-submit-fixed"),
                        enabled = !s.busy,
                    )
                }
            }
        },
    ) { pad ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .background(p.bg)
                .padding(pad)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { RequestsHeader(s, vm, onBack, p) }
            s.message?.let { item { RequestsMessage(it, p) } }

            s.selected?.let { detail ->
                s.error?.let { item { RequestsError(it) } }
                item { SelectedRequestDetail(detail, p, vm, s) }
                // While a detail is open, the tabs and lists are not emitted at all, so only the
                // header, message, error and detail are shown.
                return@LazyColumn
            }

            item { RequestsTabs(vm, s) }

            when (s.tab) {
                "create" -> {
                    if (!s.organizing) {
                        item { OrganizeHint(vm, s, p) }
                    } else {
                        item { CreateForm(p, vm, s) }
                    }
                }
                "mine" -> {
                    val tabError = s.mineError
                    when {
                        // Loading wins over an error or an empty list, so a stale error is hidden
                        // during a reload.
                        s.loading -> item { LoadingIndicator(p) }
                        tabError != null -> item { TabErrorMessage(tabError, vm) }
                        // Item keys come from id, so ids must be unique within the list or
                        // LazyColumn rejects the duplicate key.
                        s.mine.isEmpty() -> item { EmptyRequests(vm) }
                        else -> items(s.mine, key = { it.id }) { r ->
                            RequestListItem(r, vm, p)
                        }
                    }
                }
                "todo" -> {
                    val tabError = s.todoError
                    when {
                        s.loading -> item { LoadingIndicator(p) }
                        tabError != null -> item { TabErrorMessage(tabError, vm) }
                        s.todo.isEmpty() -> item { EmptyRequests(vm) }
                        else -> items(s.todo, key = { it.id }) { r ->
                            RequestListItem(r, vm, p)
                        }
                    }
                }
            }
        }
    }
}
