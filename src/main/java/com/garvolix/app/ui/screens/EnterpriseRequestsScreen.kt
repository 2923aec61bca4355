/*
 * Renders the internal request-and-approval screen and checks a request form before it is sent.
 * Screen state comes from EnterpriseRequestsViewModel: the screen collects it once, children read
 * either a snapshot or the live State holder, and edits go back through vm.set with a copy block
 * or through named view-model actions. Creating a request has two stages. OrganizeHint collects
 * spoken records that must each be confirmed, then CreateForm shows fields for the chosen type.
 * Selecting a list row switches the list to a detail view until closeDetail is called.
 */
package com.garvolix.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.garvolix.app.Graph
import com.garvolix.app.data.EnterpriseRequestView
import com.garvolix.app.ui.components.EmptyBox
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.LoadingIndicator
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * Returns the first problem found as a user-facing message, or null when every check passes.
 * Checks run top to bottom, so only one message is reported at a time. Number fields are trimmed
 * and parsed, and the `!= true` form treats both unparsable text and non-positive values as
 * failures. For example, days "2 " passes, while "0" and "two" both return the days message.
 */
fun validateEnterpriseRequestForm(s: EnterpriseRequestsState): String? {
    if (!s.organizing) return "请先完成听原话并整理申请单"
    if (s.title.isBlank()) return "标题为空：请核对原话后填写，不能用空标题提交"
    // In this file, only the title field's onValueChange sets titleEdited, so a prefilled title
    // cannot pass until the user types into that field.
    if (!s.titleEdited) return "标题仍是系统默认：请先核对/修改标题，确认这是你的内容再提交"
    when (s.appType) {
        "leave" -> {
            if (s.days.trim().toIntOrNull()?.let { it > 0 } != true) return "请填写大于 0 的请假天数"
            // The dates pass once they are non-blank after trimming; their format is not parsed
            // here.
            if (s.startDate.trim().isBlank()) return "请填写开始日期"
            if (s.endDate.trim().isBlank()) return "请填写结束日期"
        }
        "reimbursement" -> {
            if (s.amountYuan.trim().toDoubleOrNull()?.let { it > 0.0 } != true) return "请填写大于 0 的报销金额"
            if (s.detail.trim().isBlank()) return "请填写报销明细"
        }
        "purchase_payment" -> {
            if (s.amountYuan.trim().toDoubleOrNull()?.let { it > 0.0 } != true) return "请填写大于 0 的采购付款金额"
            if (s.poNumber.trim().isBlank()) return "请填写采购单号"
            if (s.termDays.trim().toIntOrNull()?.let { it > 0 } != true) return "请填写大于 0 的账期天数"
        }
        else -> {
            // The else branch covers "seal" and any other type string. CreateForm likewise renders
            // the seal fields for any type it does not recognise.
            if (s.docCount.trim().toIntOrNull()?.let { it > 0 } != true) return "请填写大于 0 的文件份数"
            if (s.fileType.trim().isBlank()) return "请填写文件类型"
            if (s.sealType.trim().isBlank()) return "请填写用印类型"
        }
    }
    return null
}

/**
 * Unknown type codes are shown as the raw string rather than being dropped.
 */
private fun typeLabel(t: String) = when (t) {
    "leave" -> "请假申请"
    "reimbursement" -> "报销申请"
    "seal" -> "用印申请"
    "purchase_payment" -> "采购付款申请"
    else -> t
}

/**
 * Unknown status codes fall back to the raw string, the same way typeLabel does.
 */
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
 * Gives fixed wording for the three decided statuses and defers every other status to statusLabel.
 */
private fun resultCopy(status: String): String = when (status) {
    "rejected" -> "驳回"
    "returned" -> "退回补正"
    "approved" -> "通过"
    else -> statusLabel(status)
}

/**
 * Hosts the whole feature. onBack is called only from the header button when no detail is open;
 * with a detail open, both the header button and system back call closeDetail instead.
 */
@Composable
fun EnterpriseRequestsScreen(onBack: () -> Unit) {
    // viewModel { } runs the factory only when no instance exists in the current
    // ViewModelStoreOwner. The repository from Graph is therefore passed once, and the instance
    // survives recomposition.
    val vm: EnterpriseRequestsViewModel = viewModel {
        EnterpriseRequestsViewModel(Graph.agreementRepo)
    }
    // sRef is kept alongside the delegated s so that OrganizeHint and the detail content can read
    // state.value themselves and see the latest value when they recompose.
    val sRef = vm.state.collectAsStateWithLifecycle()
    val s by sRef
    val p = LocalGarvoLixPalette.current
    // 从别的页面回到本页时自动刷新（首次 ON_RESUME 不刷新）
    var resumedOnce by remember { mutableStateOf(false) }
    // The initial load runs here. Because the first ON_RESUME only sets resumedOnce, entering the
    // screen loads once rather than twice; later resumes call load(true).
    LaunchedEffect(Unit) { vm.load() }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (resumedOnce) vm.load(true) else resumedOnce = true
    }
    // 详情页优先返回列表，而不是退出整个申请功能。
    BackHandler(enabled = s.selected != null) { vm.closeDetail() }

    Scaffold(
        containerColor = p.bg,
        bottomBar = {
            if (s.selected == null && s.tab == "create") {
                // The fixed action bar appears only on the create tab with no detail open. Both
                // buttons are disabled while s.busy is true, so a second tap cannot be delivered
                // until busy clears.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // submit(false) matches the save-draft button and submit(true) matches the
                    // send-for-approval button.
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
            // The header is emitted in every mode, followed by the success message when one is
            // set.
            item { RequestsHeader(s, vm, onBack, p) }
            s.message?.let { item { RequestsMessage(it, p) } }

            s.selected?.let { detail ->
                s.error?.let { item { RequestsError(it) } }
                // The detail content is built as an object and then invoked with the card's
                // ColumnScope.
                item { PaperCard(Modifier.fillMaxWidth()) { EnterpriseRequestDetailContent(detail, p, vm, sRef)(this) } }
                return@LazyColumn
            }

            item { RequestsTabs(vm, s) }

            when (s.tab) {
                "create" -> {
                    // The record-collection stage is shown until organizing becomes true; only
                    // then does the structured form replace it.
                    if (!s.organizing) {
                        item { PaperCard(Modifier.fillMaxWidth()) { OrganizeHint(vm, sRef, p) } }
                    } else {
                        item { PaperCard(Modifier.fillMaxWidth()) { CreateForm(p, s, vm, this) } }
                    }
                }
                "mine" -> {
                    val tabError = s.mineError
                    // Precedence is loading, then this tab's error, then empty, then rows. A tab
                    // with an error while loading is true still shows the spinner. Row keys come
                    // from it.id, so ids must be unique within the list, or LazyColumn throws.
                    when {
                        s.loading -> item { LoadingIndicator(p) }
                        tabError != null -> item { TabErrorMessage(tabError, vm) }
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

/**
 * First stage of creating a request: pick a type and counterpart, then record and confirm what was
 * said. It reads the live State, so the chips and the records list follow each edit.
 */
@Composable
private fun ColumnScope.OrganizeHint(
    vm: EnterpriseRequestsViewModel,
    state: State<EnterpriseRequestsState>,
    palette: GarvoLixPalette,
) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("1) 听原话（逐段、说话人、本人确认）", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Only these four codes are offered. "seal" is the one handled by the else branches of
            // the validator and of CreateForm.
            listOf("leave", "reimbursement", "purchase_payment", "seal").forEach { t ->
                FilterChip(
                    selected = state.value.appType == t,
                    // Picking a type also clears the error and the previous result.
                    onClick = {
                        vm.set {
                            // Setting title to an empty string means the next title starts empty
                            // for the new type instead of carrying over.
                            copy(formError = null, appType = t, title = "", organizing = false)
                        }
                    },
                    label = { Text(typeLabel(t)) },
                    modifier = Modifier.testTag("a4-type-$t"),
                )
            }
        }
        OutlinedTextField(
            value = state.value.counterpart,
            onValueChange = { v -> vm.set { copy(counterpart = v) } },
            modifier = Modifier.fillMaxWidth().testTag("a4-counterpart"),
            label = { Text("对方名称（公司/门店/商户）") },
        )
        // The speaker is stored as one of two literal strings, and each record row prints
        // record.speaker before its text.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = state.value.speaker == "我",
                onClick = { vm.set { copy(speaker = "我") } },
                label = { Text("说话人：我") },
                modifier = Modifier.testTag("a4-speaker-me"),
            )
            FilterChip(
                selected = state.value.speaker == "相对方",
                onClick = { vm.set { copy(speaker = "相对方") } },
                label = { Text("相对方") },
                modifier = Modifier.testTag("a4-speaker-other"),
            )
        }
        // Typing here clears any stale formError, so an old message disappears as soon as the user
        // edits the input.
        OutlinedTextField(
            value = state.value.input,
            onValueChange = { v -> vm.set { copy(formError = null, input = v) } },
            modifier = Modifier.fillMaxWidth().testTag("a4-input"),
            label = { Text("记一段原话") },
        )
        SecondaryPaperButton(
            label = "记下这句话",
            onClick = vm::addRecord,
            modifier = Modifier.testTag("a4-add-record"),
        )
        // Records are addressed by list position, so confirmRecord receives the index of the row
        // as currently rendered.
        state.value.records.forEachIndexed { index, record ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "${record.speaker}：${record.text}",
                    modifier = Modifier.weight(1f),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
                // Each record stays unconfirmed until its own button is pressed; a confirmed row
                // shows a green label in place of the button.
                if (!record.confirmed) {
                    SecondaryPaperButton(
                        label = "本人已确认",
                        onClick = { vm.confirmRecord(index) },
                        modifier = Modifier.testTag("a4-confirm-$index"),
                    )
                } else {
                    Text(
                        "已确认",
                        color = palette.pineGreen,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        state.value.formError?.let { err -> HintPanel(title = err, isError = true) }
        // all on an empty list is true, which is why isNotEmpty is also required. With three
        // records of which two are confirmed, the button stays disabled.
        PrimarySealButton(
            label = "整理成申请单",
            onClick = vm::startOrganize,
            modifier = Modifier.testTag("a4-organize"),
            enabled = state.value.records.let { records -> records.isNotEmpty() && records.all { it.confirmed } },
        )
    }
}

/**
 * Second stage: the structured form for the chosen type. It takes a plain state snapshot, so it
 * shows whatever the caller passed at this composition, and every field writes back through
 * viewModel.set with a copy.
 */
@Composable
private fun CreateForm(
    palette: GarvoLixPalette,
    state: EnterpriseRequestsState,
    viewModel: EnterpriseRequestsViewModel,
    contentColumnScope: ColumnScope,
) {
    return contentColumnScope.run {
        Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("2) 结构化申请单（${typeLabel(state.appType)}）", fontWeight = FontWeight.Bold)
                    Text(
                        "所有核心必填字段均需本人按原话真实填写与确认；附件：未上传/未核验（P1）",
                        color = palette.inkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Any change to the title sets titleEdited, which the validator's third check
                    // requires. The line below shows that flag in green when set and in red when
                    // not.
                    OutlinedTextField(
                        value = state.title,
                        onValueChange = { v -> viewModel.set { copy(title = v, titleEdited = true) } },
                        modifier = Modifier.fillMaxWidth().testTag("a4-title"),
                        label = { Text("标题（系统预填，可改）") },
                    )
                    Text(
                        if (state.titleEdited) "标题来源：你已编辑/确认" else "标题来源：系统默认，未确认不能提交",
                        color = if (state.titleEdited) palette.pineGreen else palette.sealRed,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    // amountYuan is shared by reimbursement and purchase_payment. The type chip's
                    // copy leaves it unchanged, so an amount already entered stays when the user
                    // switches between these two types.
                    when (state.appType) {
                        "leave" -> {
                            OutlinedTextField(
                                value = state.days, onValueChange = { v -> viewModel.set { copy(days = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-days"),
                                label = { Text("请假天数（天，数字）") }, placeholder = { Text("2") },
                            )
                            OutlinedTextField(
                                value = state.startDate, onValueChange = { v -> viewModel.set { copy(startDate = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-start"),
                                label = { Text("开始日期（YYYY-MM-DD）") }, placeholder = { Text("2026-07-01") },
                            )
                            OutlinedTextField(
                                value = state.endDate, onValueChange = { v -> viewModel.set { copy(endDate = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-end"),
                                label = { Text("结束日期（YYYY-MM-DD）") }, placeholder = { Text("2026-07-02") },
                            )
                        }
                        "reimbursement" -> {
                            OutlinedTextField(
                                value = state.amountYuan, onValueChange = { v -> viewModel.set { copy(amountYuan = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-amount"),
                                label = { Text("报销金额（元）") }, placeholder = { Text("968") },
                            )
                            OutlinedTextField(
                                value = state.detail, onValueChange = { v -> viewModel.set { copy(detail = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-detail"),
                                label = { Text("费用事由明细") }, placeholder = { Text("demo-4-20 示例系统 功能测试") },
                            )
                        }
                        "purchase_payment" -> {
                            OutlinedTextField(
                                value = state.amountYuan, onValueChange = { v -> viewModel.set { copy(amountYuan = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-amount"),
                                label = { Text("付款金额（元）") }, placeholder = { Text("968.00") },
                            )
                            OutlinedTextField(
                                value = state.poNumber, onValueChange = { v -> viewModel.set { copy(poNumber = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-po"),
                                label = { Text("采购订单号") }, placeholder = { Text("PO-demo-20260707") },
                            )
                            OutlinedTextField(
                                value = state.termDays, onValueChange = { v -> viewModel.set { copy(termDays = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-term"),
                                label = { Text("账期（天，数字）") }, placeholder = { Text("30") },
                            )
                        }
                        else -> { // seal
                            OutlinedTextField(
                                value = state.docCount, onValueChange = { v -> viewModel.set { copy(docCount = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-doc-count"),
                                label = { Text("文档数量（份，数字）") }, placeholder = { Text("2") },
                            )
                            OutlinedTextField(
                                value = state.fileType, onValueChange = { v -> viewModel.set { copy(fileType = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-file-type"),
                                label = { Text("文件类型") }, placeholder = { Text("合同文件") },
                            )
                            OutlinedTextField(
                                value = state.sealType, onValueChange = { v -> viewModel.set { copy(sealType = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-seal-type"),
                                label = { Text("印章类型") }, placeholder = { Text("公章") },
                            )
                        }
                    }

                    // formError is shown here in the form as well as in OrganizeHint, whichever
                    // stage is on screen.
                    state.formError?.let { HintPanel(it, isError = true) }
                    // The else branch of this note covers leave and any unrecognised type code.
                    Text(
                        when (state.appType) {
                            "reimbursement" -> "审批≠付款；不写已付款/已报销款。"
                            "purchase_payment" -> "审批≠付款；不写已付款。"
                            "seal" -> "审批≠实际用印/合同签署/生效；本批不实际用印。"
                            else -> "审批≠考勤结论/合同。"
                        },
                        color = palette.inkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
    }
}

/**
 * Detail card content bound to one request view. It holds the live State, so tab, busy and
 * decideNote are read fresh whenever invoke recomposes. Each action button appears only for the
 * tab, ownership and status combination it applies to.
 */
private class EnterpriseRequestDetailContent(
    private val view: EnterpriseRequestView,
    private val palette: com.garvolix.app.ui.theme.GarvoLixPalette,
    private val model: EnterpriseRequestsViewModel,
    private val state: State<EnterpriseRequestsState>,
) {
    @Composable
    operator fun invoke(paperCard: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("${typeLabel(view.type)} · ${statusLabel(view.status)}", fontWeight = FontWeight.Bold)
            Text(view.title, color = palette.ink, style = MaterialTheme.typography.titleMedium)
            // The applicant is the name, or the masked phone when the name is blank, or an empty
            // string when both are missing.
            val applicant = view.applicantName.ifBlank { view.applicantPhoneMasked ?: "" }
            Text(
                "申请人：$applicant · 审批角色：${view.requiredRoles.joinToString()}",
                color = palette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            view.note?.let { Text("审批意见：$it", style = MaterialTheme.typography.bodySmall) }
            Text(
                "审批结果以服务端状态+审批记录为准；approved 不等于合同/付款/用印/签署。",
                color = palette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The generated-record notice is shown only for the approved, rejected and returned
            // statuses.
            if (view.status == "approved" || view.status == "rejected" || view.status == "returned") {
                Text("申请审批记录已生成（审批结果：${resultCopy(view.status)}）", color = palette.pineGreen)
                Text(
                    "本记录仅记录企业内部申请/审批结果，不替代合同、付款凭证、用印或签署，法律效力未核验。",
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (state.value.tab == "todo" && view.status == "pending") {
                OutlinedTextField(
                    value = state.value.decideNote,
                    onValueChange = { v -> model.set { copy(decideNote = v) } },
                    modifier = Modifier.fillMaxWidth().testTag("a4-decide-note"),
                    label = { Text("审批意见") },
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PrimarySealButton("通过", onClick = { model.decide("approve") }, modifier = Modifier.weight(1f).testTag("a4-approve"), enabled = !state.value.busy)
                    SecondaryPaperButton("驳回", onClick = { model.decide("reject") }, modifier = Modifier.weight(1f).testTag("a4-reject"), enabled = !state.value.busy)
                    SecondaryPaperButton("退回补正", onClick = { model.decide("return") }, modifier = Modifier.weight(1f).testTag("a4-return"), enabled = !state.value.busy)
                }
            }
            // Submitting a draft and withdrawing a pending request both require view.isMine and
            // are disabled while busy; the return-to-list button below stays enabled.
            if (view.isMine && view.status == "draft") {
                PrimarySealButton("提交审批", onClick = model::submitDraft, modifier = Modifier.testTag("a4-submit-draft"), enabled = !state.value.busy)
            }
            if (view.isMine && view.status == "pending") {
                SecondaryPaperButton("撤回申请", onClick = model::withdraw, modifier = Modifier.testTag("a4-withdraw"), enabled = !state.value.busy)
            }
            SecondaryPaperButton("返回列表", onClick = model::closeDetail, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun RequestsHeader(s: EnterpriseRequestsState, vm: EnterpriseRequestsViewModel, onBack: () -> Unit, p: GarvoLixPalette) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With a detail open, back returns to the list, as the system back does.
        TextButton(onClick = { if (s.selected != null) vm.closeDetail() else onBack() }) { Text("返回") }
        Text("内部申请审批", color = p.ink, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Shown in both list and detail modes, always in the green success colour.
 */
@Composable
private fun RequestsMessage(message: String, p: GarvoLixPalette) {
    Text(message, color = p.pineGreen, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Shown only in detail mode, as a warning panel with no retry action, unlike the list tabs'
 * ErrorBox.
 */
@Composable
private fun RequestsError(error: String) {
    HintPanel(error, isWarning = true)
}

@Composable
private fun RequestsTabs(vm: EnterpriseRequestsViewModel, s: EnterpriseRequestsState) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("create" to "发起申请", "mine" to "我的申请", "todo" to "待我审批").forEach { (tab, label) ->
            FilterChip(selected = s.tab == tab, onClick = { vm.set { copy(tab = tab) } }, label = { Text(label) })
        }
    }
}

/**
 * Retry calls load() with no argument, unlike the load(true) used on later resumes.
 */
@Composable
private fun TabErrorMessage(error: String, vm: EnterpriseRequestsViewModel) {
    ErrorBox(error, onRetry = { vm.load() })
}

/**
 * The empty state's refresh action also calls plain load().
 */
@Composable
private fun EmptyRequests(vm: EnterpriseRequestsViewModel) {
    EmptyBox("暂无申请", "刷新") { vm.load() }
}

/**
 * Tapping a row passes the whole view object to select. The applicant line uses the same name,
 * then masked phone, then empty fallback as the detail card.
 */
@Composable
private fun RequestListItem(r: EnterpriseRequestView, vm: EnterpriseRequestsViewModel, p: GarvoLixPalette) {
    PaperCard(Modifier.fillMaxWidth(), onClick = { vm.select(r) }) {
        Text("${typeLabel(r.type)} · ${statusLabel(r.status)}", fontWeight = FontWeight.Bold)
        Text(r.title, color = p.ink, style = MaterialTheme.typography.bodyMedium)
        Text("申请人：${r.applicantName.ifBlank { r.applicantPhoneMasked ?: "" }}", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
    }
}
