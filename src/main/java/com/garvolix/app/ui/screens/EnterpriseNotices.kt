/*
 * Renders the enterprise notice screen in two roles: in sender mode it drafts and sends notices,
 * and in receiver mode it shows an inbox where open notices can be signed for or objected to.
 * Every composable reads one EnterpriseNoticesState from the view model, and every edit goes
 * through vm.set with a copy of that state, so the UI keeps no state of its own. In sender mode,
 * draftForm collects spoken lines that each need confirming, startOrganize switches to
 * organizingForm, and the fixed bottom button calls send. A non-null state.selected swaps the list
 * for detailView until Back, the header arrow or Close clears it.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import com.garvolix.app.data.EnterpriseNoticeView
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
 * Joins the type, the trimmed title, phone, name, f1–f4 and note with '|' after each, then appends
 * the records as "speaker:text" lines joined by newlines. Counterpart, the speaker chip, input,
 * objection, titleEdited and each record's confirmed flag are left out, so changing them never
 * changes the result. Trimming makes " T " and "T" equal. Example: type "offer", title " T ",
 * every other field empty and no records gives "offer|T" followed by eight '|'.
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
 * Maps the four known type codes to display labels. Any other code is returned unchanged, so an
 * unexpected type still shows as its raw code rather than failing.
 */
private fun noticeTypeLabel(t: String): String = when (t) {
    "settlement" -> "结算单通知"
    "handover" -> "交房通知"
    "price_change" -> "价格调整通知"
    "offer" -> "Offer 录用通知"
    else -> t
}

/**
 * Maps status codes to display labels and returns unknown codes unchanged. detailView compares the
 * raw codes, not these labels, when it decides which actions to show.
 */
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
    // The factory runs only when no instance exists yet for the current ViewModelStoreOwner.
    // senderMode is captured at creation, so a later call on the same owner with a different
    // senderMode gets the existing instance with its original mode.
    val vm: EnterpriseNoticesViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EnterpriseNoticesViewModel(Graph.agreementRepo, senderMode) }
        }
    )
    // The State object is kept alongside the delegated value because the child forms take the
    // State and read state.value themselves, so they always see the latest value when they
    // recompose.
    val stateRef = vm.state.collectAsStateWithLifecycle()
    val state by stateRef
    val p = LocalGarvoLixPalette.current

    // 首屏与 App 回到前台时刷新，让新收到的通知显示出来。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshOnResume() }

    // 详情打开时，系统返回键应回到列表，而非直接退到主页。
    BackHandler(enabled = state.selected != null) {
        // This handler is enabled only while a notice is open. Otherwise Back falls through to the
        // outer handler and leaves the screen.
        vm.set { copy(selected = null) }
    }

    // The send bar appears only in sender mode with no notice open. It is disabled while busy, so
    // a second tap cannot start another send before the first finishes.
    Scaffold(containerColor = p.bg, bottomBar = {
        if (senderMode && state.selected == null) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                PrimarySealButton(
                    text = "发送通知",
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
        // The header arrow follows the same rule as the system Back key: it closes an open notice
        // first and leaves the screen only when none is open.
        item {
            com.garvolix.app.ui.components.RoleEntryHeader(
                title = if (senderMode) "原始通知编排" else "我的通知",
                subtitle = if (senderMode) "输入原始通知" else "收件箱（回执默认等同按钮盖章；仅「知悉」需单独按并填姓名）",
                onBack = { if (state.selected != null) vm.set { copy(selected = null) } else onBack() },
                trailing = {},
            )
        }
        // Both banners show only when non-null, above the forms, the list and the detail view
        // alike.
        state.error?.let { item { errorBanner(it) } }
        state.message?.let { item { messageBanner(it, p) } }

        // The organizing flag picks either the recording step or the structured form, never both.
        // Both are hidden while a notice is open.
        if (state.selected == null && senderMode) {
            if (!state.organizing) item { draftForm(vm, stateRef, p) }
            else item { organizingForm(p, vm, stateRef) }
        }

        // Loading takes precedence over loadError, and loadError takes precedence over an empty
        // list. Keying rows by id keeps each row tied to its notice when a reload reorders or
        // changes the list.
        if (state.selected == null) {
            item { composeActions(senderMode, vm) }
            if (state.loading) item { LoadingIndicator(p) }
            else if (state.loadError != null) item { loadErrorView(vm, state) }
            else if (state.items.isEmpty()) item { emptyView(vm) }
            else items(state.items, key = { it.id }) { notice ->
                noticeItem(notice, vm, senderMode, p)
            }
        }

        val sel = state.selected
        // The detail card replaces the form and list area, while the banners above it stay
        // visible.
        if (sel != null) item { detailView(sel, p, senderMode, vm, stateRef) }
    }
    }
}

/**
 * Shows one notice with its type and status, title and disclaimer, plus actions that depend on the
 * role and the raw status. Receivers get the sign and object controls only for "sent" and
 * "delivered". "acknowledged" and "objected" add their record text. Any other status, such as
 * "draft", shows just the header and Close. The action buttons are disabled while busy, and
 * remember(model) keeps each callback the same instance across recompositions.
 */
@Composable
private fun detailView(
    view: EnterpriseNoticeView,
    palette: GarvoLixPalette,
    senderMode: Boolean,
    model: EnterpriseNoticesViewModel,
    state: State<EnterpriseNoticesState>,
) {
    PaperCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                "${noticeTypeLabel(
                    view.type,
                )} · ${noticeStatusLabel(
                    view.status,
                )}",
                fontWeight = FontWeight.Bold,
            )
            Text(
                view.title,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "通知≠合同；签收仅表示收到/知悉，不等于同意、付款、验房通过或合同变更。",
                color = palette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )

            // Only the receiving side can acknowledge or object while the notice is still open.
            if (!senderMode &&
                (
                    view.status == "sent" ||
                        view.status ==
                        "delivered"
                    )
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PrimarySealButton(
                        text =
                        "我收到了（签收）",
                        onClick =
                        remember(model) {
                            // The method reference is created once per model instance, so
                            // recomposition passes the button an equal onClick and doesn't rebuild
                            // it.
                            model::ack
                        },
                        modifier =
                        Modifier
                            .weight(
                                1f,
                            )
                            .testTag(
                                "a6-ack",
                            ),
                        enabled =
                        !state.value.busy,
                    )
                }
                // The objection text is stored in the shared state, not in this composable, so it
                // stays in place across recompositions while the card is open.
                OutlinedTextField(
                    value =
                    state.value
                        .objection,
                    onValueChange = remember(model) {
                        { v: String ->
                            model.set {
                                copy(
                                    objection =
                                    v,
                                )
                            }
                        }
                    },
                    modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag(
                            "a6-object-reason",
                        ),
                    label = {
                        Text(
                            "异议理由 / 保留说明 *",
                        )
                    },
                )
                SecondaryPaperButton(
                    text =
                    "有异议",
                    onClick =
                    remember(model) {
                        model::objectNotice
                    },
                    modifier =
                    Modifier.testTag(
                        "a6-object",
                    ),
                    enabled =
                    !state.value
                        .busy,
                )
            }

            // The "acknowledged" and "objected" blocks exclude each other because each matches one
            // exact status string.
            if (view.status ==
                "acknowledged"
            ) {
                Text(
                    "通知送达/签收记录已生成（签收仅表示收到/知悉，不等于同意）",
                    color = palette.pineGreen,
                )
                Text(
                    "本记录仅记录通知送达与签收/知悉，不构成合同、合同变更、付款、用印、验房通过或劳动合同，法律效力未核验。",
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (view.status ==
                "objected"
            ) {
                Text(
                    "通知异议记录已生成（异议/保留已记录）",
                    color = palette.sealRed,
                )
                // When objectionNote is null the reason line is omitted, but the objection record
                // text and the disclaimer still show.
                if (view.objectionNote !=
                    null
                ) {
                    Text(
                        "异议理由：${view.objectionNote}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    "本记录仅记录通知送达与签收/知悉，不构成合同、合同变更、付款、用印、验房通过或劳动合同，法律效力未核验。",
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Close clears selected just as Back and the header arrow do, which brings the list
            // back.
            SecondaryPaperButton(
                text =
                "关闭",
                onClick = remember(model) {
                    {
                        model.set {
                            copy(
                                selected =
                                null,
                            )
                        }
                    }
                },
            )
        }
    }
}

/**
 * 纸卡正文：选择通知单类型与说话人，逐句记下原话并由本人确认；
 * 所有记录都确认后才能整理成通知单。
 */
@Composable
private fun draftForm(
    vm: EnterpriseNoticesViewModel,
    state: State<EnterpriseNoticesState>,
    palette: GarvoLixPalette,
) {
   PaperCard(Modifier.fillMaxWidth()) {
      Column(
         modifier = Modifier.padding(12.dp),
         verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
         Text(text = "1) 听原话（逐段、说话人、本人确认）", fontWeight = FontWeight.Bold)
         Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Picking a type resets only title. f1–f4, note, titleEdited and the records are kept,
            // and the next type's fields read the same slots: for example, a settlement amount in
            // f1 appears as the old price after switching to price_change.
            listOf(
               "offer" to "Offer",
               "settlement" to "结算单",
               "price_change" to "价格调整",
               "handover" to "交房",
            ).forEach { (t, label) ->
               FilterChip(
                  selected = state.value.noticeType == t,
                  // switching the type clears the previous draft text
                  onClick = { vm.set { copy(noticeType = t, title = "") } },
                  label = { Text(label) },
                  modifier = Modifier.testTag("a6-type-$t"),
               )
            }
         }
         // The counterpart value is stored in state but is not one of the fields
         // buildNoticeSignature combines.
         OutlinedTextField(
            value = state.value.counterpart,
            onValueChange = { v -> vm.set { copy(counterpart = v) } },
            modifier = Modifier.fillMaxWidth().testTag("a6-counterpart"),
            label = { Text("对方") },
         )
         // Each chip is selected by comparing state.speaker with its fixed string, so a speaker
         // value other than these two leaves both chips unselected.
         Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
               selected = state.value.speaker == "我",
               onClick = { vm.set { copy(speaker = "我") } },
               label = { Text("我") },
               modifier = Modifier.testTag("a6-speaker-me"),
            )
            FilterChip(
               selected = state.value.speaker == "相对方",
               onClick = { vm.set { copy(speaker = "相对方") } },
               label = { Text("相对方") },
               modifier = Modifier.testTag("a6-speaker-other"),
            )
         }
         OutlinedTextField(
            value = state.value.input,
            onValueChange = { v -> vm.set { copy(input = v) } },
            modifier = Modifier.fillMaxWidth().testTag("a6-input"),
            label = { Text("原话") },
         )
         // New records appear below in the order of state.records. The form itself doesn't clear
         // the input or check it for being empty.
         SecondaryPaperButton(text = "记下这句话", onClick = vm::addRecord, modifier = Modifier.testTag("a6-add-record"))
         // Each record is identified by its list position, which feeds both confirmRecord and the
         // test tag. Once a record is confirmed, its button is replaced by the confirmed label.
         state.value.records.forEachIndexed { index, r ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
               Text(
                  text = r.speaker + "：" + r.text,
                  modifier = Modifier.weight(1f),
                  style = MaterialTheme.typography.bodySmall,
               )
               if (!r.confirmed) {
                  SecondaryPaperButton(
                     text = "本人已确认",
                     onClick = { vm.confirmRecord(index) },
                     modifier = Modifier.testTag("a6-confirm-$index"),
                  )
               } else {
                  Text(text = "已确认", color = palette.pineGreen, style = MaterialTheme.typography.labelSmall)
               }
            }
         }
         // organizing is only possible once every recorded line has been confirmed
         val records = state.value.records
         // all() returns true on an empty list, so isNotEmpty is what keeps the button disabled
         // before any line is recorded. With two records where only one is confirmed, it stays
         // disabled.
         PrimarySealButton(
            text = "整理成通知单",
            onClick = vm::startOrganize,
            modifier = Modifier.testTag("a6-organize"),
            enabled = records.isNotEmpty() && records.all { it.confirmed },
         )
      }
   }
}

/**
 * 纸面化槽位：字段表单（标题/收件方 + closed-set 字段区 +
 * 备注）。标题来源标注：编辑→你已确认/未编辑→
 * 系统默认（未确认不可发送）。
 */
@Composable
private fun organizingForm(
    palette: GarvoLixPalette,
    model: EnterpriseNoticesViewModel,
    state: State<EnterpriseNoticesState>,
) {
    // Renders the notice form from state.value. Every edit goes through model.set with a copy, so
    // this function holds no state of its own.
    PaperCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "2) 结构化通知单（${noticeTypeLabel(state.value.noticeType)}）",
                fontWeight = FontWeight.Bold,
            )
            Text(
                "来源：上一步本人确认的原话；附件：未上传/未核验（P1）",
                style = MaterialTheme.typography.bodySmall,
                color = palette.inkMuted,
            )
            // Any edit sets titleEdited to true, even typing the same text back or clearing the
            // field, and nothing in this form sets it back to false.
            OutlinedTextField(
                value = state.value.title,
                onValueChange = { v ->
                    model.set { copy(titleEdited = true, title = v) }
                },
                modifier = Modifier.fillMaxWidth().testTag("a6-title"),
                label = { Text("通知标题（需你确认/编辑，不接受系统默认）") },
            )
            // The source line follows titleEdited alone: red default wording until the first edit,
            // green afterwards.
            Text(
                if (state.value.titleEdited) "标题来源：你已编辑/确认"
                else "标题来源：系统默认，未确认不能发送",
                style = MaterialTheme.typography.bodySmall,
                color = if (state.value.titleEdited) palette.pineGreen
                else palette.sealRed,
            )
            // The phone is kept exactly as typed. buildNoticeSignature trims it, so surrounding
            // spaces don't change the signature.
            OutlinedTextField(
                value = state.value.recipientPhone,
                onValueChange = { v ->
                    model.set { copy(recipientPhone = v) }
                },
                modifier = Modifier.fillMaxWidth()
                    .testTag("a6-recipient-phone"),
                label = { Text("收件方手机号（须为本企业现有员工）") },
            )
            OutlinedTextField(
                value = state.value.recipientName,
                onValueChange = { v ->
                    model.set { copy(recipientName = v) }
                },
                modifier = Modifier.fillMaxWidth()
                    .testTag("a6-recipient-name"),
                label = { Text("收件方姓名（与通讯录一致）") },
            )
            // 结构化字段区：按通知类型显示对应字段；
            // 收件方是上面独立的 a6-recipient-*，不在此表
            when (state.value.noticeType) {
                "price_change" -> {
                    // Slot use by type: for price_change, f1 is the old price, f2 the new price
                    // and f3 the effective date. f4 is not shown but still counts in the
                    // signature.
                    OutlinedTextField(
                        value = state.value.f1,
                        onValueChange = { v ->
                            model.set { copy(f1 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-old-price"),
                        label = { Text("原价格") },
                    )
                    OutlinedTextField(
                        value = state.value.f2,
                        onValueChange = { v ->
                            model.set { copy(f2 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-new-price"),
                        label = { Text("新价格") },
                    )
                    OutlinedTextField(
                        value = state.value.f3,
                        onValueChange = { v ->
                            model.set { copy(f3 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-effective"),
                        label = { Text("生效日期") },
                    )
                }
                "settlement" -> {
                    // Settlement uses only f1 for the amount and f2 for the term. Values left in
                    // f3 or f4 by an earlier type stay hidden but still count in the signature.
                    OutlinedTextField(
                        value = state.value.f1,
                        onValueChange = { v ->
                            model.set { copy(f1 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-amount"),
                        label = { Text("结算金额") },
                    )
                    OutlinedTextField(
                        value = state.value.f2,
                        onValueChange = { v ->
                            model.set { copy(f2 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-term"),
                        label = { Text("结算账期/条款") },
                    )
                }
                "offer" -> {
                    // Offer is the only type that uses all four slots: position, start date,
                    // salary and probation in f1 to f4.
                    OutlinedTextField(
                        value = state.value.f1,
                        onValueChange = { v ->
                            model.set { copy(f1 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-position"),
                        label = { Text("岗位") },
                    )
                    OutlinedTextField(
                        value = state.value.f2,
                        onValueChange = { v ->
                            model.set { copy(f2 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-onboard"),
                        label = { Text("入职日期") },
                    )
                    OutlinedTextField(
                        value = state.value.f3,
                        onValueChange = { v ->
                            model.set { copy(f3 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-salary"),
                        label = { Text("薪资") },
                    )
                    OutlinedTextField(
                        value = state.value.f4,
                        onValueChange = { v ->
                            model.set { copy(f4 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-probation"),
                        label = { Text("试用期") },
                    )
                }
                else -> {
                    // This branch covers "handover" and any unrecognised type, so an unknown type
                    // still gets a date field in f1 and an address field in f2.
                    OutlinedTextField(
                        value = state.value.f1,
                        onValueChange = { v ->
                            model.set { copy(f1 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-handover-date"),
                        label = { Text("交接日期") },
                    )
                    OutlinedTextField(
                        value = state.value.f2,
                        onValueChange = { v ->
                            model.set { copy(f2 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-address"),
                        label = { Text("地址") },
                    )
                }
            }
            // The note field is shown for every type and is trimmed in the signature like the
            // other fields.
            OutlinedTextField(
                value = state.value.note,
                onValueChange = { v ->
                    model.set { copy(note = v) }
                },
                modifier = Modifier.fillMaxWidth().testTag("a6-note"),
                label = { Text("备注（自动附带，可删除；代笔已撤回）") },
            )
        }
    }
}

@Composable
private fun errorBanner(error: String) {
    // General errors use the warning style of the hint panel, unlike the green success text of
    // messageBanner.
    HintPanel(error, isWarning = true)
}

@Composable
private fun messageBanner(message: String, p: GarvoLixPalette) {
    Text(message, color = p.pineGreen, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun composeActions(senderMode: Boolean, vm: EnterpriseNoticesViewModel) {
    // Only the label depends on the mode. Both modes reload through the same load call.
    SecondaryPaperButton(if (senderMode) "刷新已发送通知" else "刷新收件箱", onClick = { vm.load() })
}

@Composable
private fun loadErrorView(vm: EnterpriseNoticesViewModel, state: EnterpriseNoticesState) {
    // The caller shows this only when loadError is non-null, so orEmpty is just a fallback that
    // turns null into an empty message.
    ErrorBox(state.loadError.orEmpty(), onRetry = { vm.load() })
}

@Composable
private fun emptyView(vm: EnterpriseNoticesViewModel) {
    // The empty state's own action reloads too, so the user can retry without the refresh button
    // above it.
    EmptyBox("暂无通知", "刷新") { vm.load() }
}

@Composable
private fun noticeItem(notice: EnterpriseNoticeView, vm: EnterpriseNoticesViewModel, senderMode: Boolean, p: GarvoLixPalette) {
    // Tapping a card hands the notice to vm.select. The screen shows the detail card whenever
    // state.selected is non-null.
    PaperCard(Modifier.fillMaxWidth(), onClick = { vm.select(notice) }) {
        Text("${noticeTypeLabel(notice.type)} · ${noticeStatusLabel(notice.status)}", fontWeight = FontWeight.Bold)
        Text(notice.title, color = p.ink, style = MaterialTheme.typography.bodyMedium)
        // Senders see the recipient and receivers see the sender. A blank name falls back to the
        // masked phone, and a null masked phone gives an empty string. For example, an empty
        // recipientName with a null recipientPhoneMasked shows just "收件方：".
        Text(
            if (senderMode) "收件方：${notice.recipientName.ifBlank { notice.recipientPhoneMasked ?: "" }}"
            else "发送方：${notice.senderName.ifBlank { notice.senderPhoneMasked ?: "" }}",
            color = p.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
