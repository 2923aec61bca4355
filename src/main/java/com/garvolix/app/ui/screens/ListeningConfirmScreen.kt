/*
 * Renders the listening-confirmation screen, where a signed-in participant reviews, confirms,
 * rewords or rejects the records of what they said in an agreement. ListeningConfirmScreen
 * collects ListeningConfirmViewModel's state and chooses one of two bodies: PendingListSection
 * when no agreement is selected, and AgreementConfirmSection when selectedAgreementId is set.
 * Record and list actions go to the view model, and what appears on screen follows the state it
 * publishes. The only state held locally is the account-switch dialog flag. A read-only proof
 * dialog appears whenever the state carries proof JSON. The switch dialog hands control back to
 * the caller through onSwitchAccount.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.data.CompletedListeningItem
import com.garvolix.app.data.ListeningChainView
import com.garvolix.app.data.ListeningPendingItem
import com.garvolix.app.data.ListeningViewer
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * Shows who is operating. The body is chosen in order: the viewer when one is known, then a
 * loading placeholder when an agreement is selected but its viewer has not arrived, otherwise
 * guidance to pick an agreement.
 */
@Composable
private fun ViewerCard(viewer: ListeningViewer?, selectedAgreementId: String?) {
    val p = LocalGarvoLixPalette.current
    PaperCard(highlighted = true) {
        Text(
            "当前操作人（以服务端登录会话为准）",
            style = MaterialTheme.typography.titleSmall,
            color = p.ink,
        )
        // 脱敏手机号：优先用 SessionStore 缓存，其次 viewer.phoneMasked
        val displayPhone = (com.garvolix.app.Graph.sessionStore.cachedPhone)
            ?.let { if (it.length == 11) it.take(3) + "****" + it.takeLast(4) else it }
            ?: viewer?.phoneMasked ?: "未登录"
        // With an 11-character cached value such as "12345678901", displayPhone becomes
        // "123****8901". With no cached value and no viewer, the not-logged-in text is shown.
        Text(
            displayPhone,
            color = p.sealRed,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.testTag("listening-current-operator"),
        )
        // Role, counts and the permission note appear only once the viewer is known.
        if (viewer != null) {
            Text(
                "身份：${roleText(viewer)}" +
                    (viewer.participantName?.let { " · $it" } ?: "") +
                    (viewer.participantRole?.let { "（$it）" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = p.inkSoft,
            )
            // The count line is dark red while any of the viewer's own records still wait, and
            // green once myPendingCount is zero.
            Text(
                "我的记录：${viewer.myConfirmedCount}/${viewer.myRecordCount} 已确认，" +
                    "待确认 ${viewer.myPendingCount} 条",
                style = MaterialTheme.typography.bodySmall,
                color = if (viewer.myPendingCount > 0) p.sealRedDark else p.pineGreen,
            )
            // canViewAll chooses the note. The creator note says the whole chain is visible but
            // only the viewer's own records can be confirmed; the restricted note says only the
            // viewer's own records are shown.
            if (viewer.canViewAll) {
                Text(
                    "你是发起人：可查看全链；只能确认自己的记录，不能代替其他参与者确认。",
                    style = MaterialTheme.typography.bodySmall,
                    color = p.inkSoft,
                )
            } else {
                Text(
                    "你只能查看/确认/改口自己的原话；其他人的记录不展示。",
                    style = MaterialTheme.typography.bodySmall,
                    color = p.inkSoft,
                )
            }
        } else if (selectedAgreementId != null) {
            // An agreement is selected but its viewer has not loaded yet, so only a reading
            // placeholder is shown.
            Text("读取中…", style = MaterialTheme.typography.bodySmall, color = p.inkMuted)
        } else {
            // With neither a viewer nor a selection, this tells the user to pick an agreement
            // below, or to switch to the participant's own account if the list is empty.
            Text(
                "在下方列表选择“待我本人确认”的协议；若列表为空，" +
                    "说明当前手机号没有待确认记录，请切换为参与者本人账号。",
                style = MaterialTheme.typography.bodySmall,
                color = p.inkSoft,
            )
        }
    }
}

/**
 * Lists the agreements for the current login. It shows a spinner while state.loading; otherwise it
 * shows a pending group and a completed group, and each group is omitted when empty.
 */
@Composable
private fun PendingListSection(
    state: ListeningConfirmUiState,
    vm: ListeningConfirmViewModel
) {
    val p = LocalGarvoLixPalette.current
    if (state.loading) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.Center
        ) {
            CircularProgressIndicator(color = p.sealRed)
        }
        // The early return keeps the empty-state card and both lists hidden until loading
        // finishes.
        return
    }
    // A null pending result counts as two empty lists, which leads to the empty-state card below.
    val pending = state.pending?.items.orEmpty()
    val completed = state.pending?.completedItems.orEmpty()
    // Nothing to confirm and nothing completed: explain likely causes and offer a refresh.
    if (pending.isEmpty() && completed.isEmpty()) {
        PaperCard {
            Text(
                "当前手机号没有待本人确认的记录",
                color = p.ink,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "可能原因：① 已全部确认；② 当前登录不是该协议的参与者本人手机号；" +
                    "③ 协议还未同步听链。请核对参与者绑定手机号，必要时切换到本人账号。",
                color = p.inkSoft,
                style = MaterialTheme.typography.bodySmall
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This refresh calls vm.load, while the error box at the screen level retries
                // through vm.refresh.
                SecondaryPaperButton("刷新", { vm.load() })
            }
        }
    }
    // Both groups can show at once, with the pending group first.
    if (pending.isNotEmpty()) {
        Text(
            "待我本人确认（${pending.size} 份）",
            color = p.ink,
            style = MaterialTheme.typography.titleMedium
        )
        // Tapping a card opens that agreement through openPendingItem.
        pending.forEach { item ->
            PendingItemCard(item = item) { openPendingItem(vm, item) }
        }
    }
    if (completed.isNotEmpty()) {
        Text(
            "我已参与的已完成协议（可查看证明）",
            color = p.ink,
            style = MaterialTheme.typography.titleMedium
        )
        completed.forEach { item ->
            CompletedItemCard(item = item) { openCompletedItem(vm, item) }
        }
    }
}

/**
 * Opens a pending agreement by id only; no completion flag, title or evidence hash is passed.
 */
private fun openPendingItem(vm: ListeningConfirmViewModel, item: ListeningPendingItem) {
  vm.open(item.agreementId)
}

/**
 * Unlike openPendingItem, this passes completed = true together with the item's title and evidence
 * hash.
 */
private fun openCompletedItem(vm: ListeningConfirmViewModel, item: CompletedListeningItem) {
  vm.open(item.agreementId, completed = true, title = item.title, evidenceSha = item.evidenceSha256)
}

/**
 * One tappable card per pending agreement. It shows the viewer's own participant, the counts and a
 * preview of the pending records.
 */
@Composable
private fun PendingItemCard(item: ListeningPendingItem, onClick: () -> Unit) {
  val p = LocalGarvoLixPalette.current
  PaperCard(modifier = Modifier.testTag("listening-pending-item"), onClick = onClick) {
    Text(item.title, color = p.ink, style = MaterialTheme.typography.titleMedium)
    Text(
      "我的参与者：${item.myParticipant.name}（${item.myParticipant.role}）· 绑定手机号 ${item.myParticipant.boundPhoneMasked}",
      color = p.inkSoft,
      style = MaterialTheme.typography.bodySmall,
    )
    // Pairs the viewer's own pending and record counts with the pending count of the whole
    // agreement. The colour follows only the viewer's own pending count.
    Text(
      "我的待确认 ${item.myPendingCount} 条 / 我的记录 ${item.myRecordCount} 条 · 整份协议待确认 ${item.agreementPendingCount} 条",
      color = if (item.myPendingCount > 0) p.sealRedDark else p.pineGreen,
      style = MaterialTheme.typography.bodySmall,
    )
    // Preview at most the first three pending records
    item.pendingRecords.take(3).forEach { r ->
      Text(
        "· ${r.subjectName}：${r.rawText}",
        color = p.inkMuted,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 2,
      )
    }
    // This call-to-action line has no handler of its own; taps go to the whole card's onClick.
    Text("去确认我的原话 →", color = p.sealRed, style = MaterialTheme.typography.bodyMedium)
  }
}

/**
 * Card for an agreement that is already finished; tapping it goes through openCompletedItem.
 */
@Composable
private fun CompletedItemCard(item: CompletedListeningItem, onClick: () -> Unit) {
  val p = LocalGarvoLixPalette.current
  PaperCard(modifier = Modifier.testTag("listening-completed-item"), onClick = onClick) {
    Text(item.title, color = p.ink, style = MaterialTheme.typography.titleMedium)
    Text(
      "已完成（服务端 completed+evidence）· 我的参与者：${item.participantName}（${item.role}）",
      color = p.pineGreen,
      style = MaterialTheme.typography.bodySmall,
    )
    // The hash line is omitted when evidenceSha256 is null. Otherwise only the first 24 characters
    // are shown, followed by an ellipsis.
    item.evidenceSha256?.let {
      Text(
        "evidence sha256：${it.take(24)}…",
        color = p.inkMuted,
        style = MaterialTheme.typography.labelSmall,
      )
    }
    Text("查看只读证明 →", color = p.sealRed, style = MaterialTheme.typography.bodyMedium)
  }
}

// Lists each participant's confirmation progress inside a paper card.
@Composable
private fun ParticipantProgressCard(chain: ListeningChainView, viewer: ListeningViewer) {
    val p = LocalGarvoLixPalette.current
    // Draws no card at all when the chain has no participants.
    if (chain.participants.isEmpty()) return
    PaperCard {
        Text(text = "全链参与者确认进度", color = p.ink, style = MaterialTheme.typography.titleSmall)
        // Each participant's records are filtered from the whole chain, so the work grows with
        // participants times records.
        chain.participants.forEach { participant ->
            val records = chain.records.filter { it.subjectParticipantKey == participant.participantKey }
            val confirmed = records.count { it.status == "confirmed" }
            // Green only when the participant has at least one record and all of them are
            // confirmed. A participant with no records reads 0/0 in red; one with 2 of 3 confirmed
            // reads 2/3 in red.
            Text(
                text = "${participant.name}（${participant.role}）· ${participant.boundPhoneMasked ?: "未绑定手机号"} · $confirmed/${records.size} 已确认",
                color = if (records.isNotEmpty() && confirmed == records.size) p.pineGreen else p.sealRedDark,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Appends viewer.phoneMasked as the label of the current window, so the active login is
        // visible next to the progress.
        Text(
            text = buildString {
                append("你是发起人；其他参与者的记录需其本人 OTP 登录确认。")
                append("当前窗口标识：")
                append(viewer.phoneMasked)
            },
            color = p.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable private fun listeningConfirmTitle(p: GarvoLixPalette) { Text("健听确认", color = p.ink) }

/**
 * The back arrow is disabled while loading. With an agreement selected it calls closeSelection and
 * stays on this screen; with none selected it leaves through onBack.
 */
@Composable private fun listeningConfirmNavigationIcon(s: ListeningConfirmUiState, vm: ListeningConfirmViewModel, onBack: () -> Unit, p: GarvoLixPalette) {
    IconButton(
        onClick = { when { s.loading -> Unit; s.selectedAgreementId != null -> vm.closeSelection(); else -> onBack() } },
        modifier = Modifier.testTag("listening-back"),
        enabled = !s.loading,
    ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = if (s.loading) p.inkSoft else p.ink) }
}

/**
 * Small slot composables for the text of the proof and account-switch dialogs built in
 * ListeningConfirmScreen.
 */
@Composable private fun proofCloseLabel() { Text("关闭") }
@Composable private fun proofDialogTitle() { Text("健听只读证明") }
@Composable private fun switchConfirmContent(p: GarvoLixPalette) { Text("退出当前登录（切换）", color = p.gold) }
@Composable private fun switchCancelContent(p: GarvoLixPalette) { Text("取消", color = p.inkSoft) }
@Composable private fun switchDialogTitle() { Text("切换参与者账号？") }
@Composable
private fun switchDialogText() {
    // Tells the user that switching clears the local credentials and returns to login for another
    // phone's OTP sign-in, while server orders and agreements stay.
    Text("将清除当前本人的登录凭据（garvolix_token / 本机缓存），并返回登录页，便于换成另一手机号 OTP 登录。不会删除服务器上的订单与协议记录。")
}

/**
 * The combined case is checked first; putting the creator check first would label a creator who is
 * also a participant as creator only. A viewer who is neither falls to read-only.
 */
private fun roleText(viewer: ListeningViewer): String = when {
    viewer.isCreator && viewer.isParticipant -> "发起人 / 参与人（记录人）"
    viewer.isCreator -> "发起人"
    viewer.isParticipant -> "参与者"
    else -> "只读"
}

/**
 * Entry point. initialAgreementId reaches the view model through onResume each time the screen
 * resumes, and onOpenAgreementDetail defaults to a no-op.
 */
@Composable
fun ListeningConfirmScreen(onBack: () -> Unit, onSwitchAccount: () -> Unit, onOpenAgreementDetail: (String) -> Unit = {}, initialAgreementId: String? = null) {
    // The fixed key "listening-confirm" returns the same instance for every call within one
    // ViewModelStoreOwner. The factory runs only when no instance exists yet, building one with
    // Graph.agreementRepo.
    val vm: ListeningConfirmViewModel = viewModel(key = "listening-confirm", factory = viewModelFactory { initializer { ListeningConfirmViewModel(Graph.agreementRepo) } })
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val s by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current
    // remember keeps this flag across recompositions but not after the screen leaves composition,
    // so the dialog starts closed.
    var showSwitchDialog by remember { mutableStateOf(false) }
    // Runs on every ON_RESUME, including a return from another screen or app, and passes
    // initialAgreementId each time.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.onResume(initialAgreementId) }
    Scaffold(topBar = { TopAppBar(title = { listeningConfirmTitle(p) }, navigationIcon = { listeningConfirmNavigationIcon(s, vm, onBack, p) }, colors = TopAppBarDefaults.topAppBarColors(containerColor = p.surface)) }, containerColor = p.bg) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ViewerCard(s.viewer, s.selectedAgreementId)
            // The error box's retry calls vm.refresh; any message shows as a hint below it.
            s.error?.let { ErrorBox(it) { vm.refresh() } }; s.message?.let { HintPanel(it) }
            // selectedAgreementId alone switches between the agreement list and one agreement's
            // confirmation view.
            if (s.selectedAgreementId == null) PendingListSection(s, vm) else AgreementConfirmSection(s, vm, onOpenAgreementDetail)
            // Only opens the local dialog; onSwitchAccount is not called until the dialog's
            // confirm button is pressed.
            SecondaryPaperButton("切换参与者账号（退出当前登录，用本人手机号 OTP 登录）", { showSwitchDialog = true }, Modifier.fillMaxWidth().testTag("listening-switch-account"))
            HintPanel(
                "同一部手机轮流确认：确认完自己的记录后，退出/切换到下一位参与者本人 OTP 登录；" +
                    "记录人不能代确认。OTP 只验证手机号持有，不代表实名或身份真实性。",
            )
        }
    }
    // The dialog appears whenever state.proofJson is non-null, and both the close button and an
    // outside dismissal call dismissProof.
    s.proofJson?.let { json ->
        AlertDialog(onDismissRequest = vm::dismissProof, confirmButton = { TextButton(onClick = vm::dismissProof, modifier = Modifier.testTag("listening-proof-close")) { proofCloseLabel() } }, title = { proofDialogTitle() },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    // The surrounding column caps its height at 420 dp and scrolls, so long JSON
                    // stays inside the dialog. SelectionContainer lets the JSON be selected and
                    // copied.
                    Text("只读 JSON；确认人=参与者本人绑定手机号（脱敏），未确认/拒绝项如实标注；不构成合同签署/法律意见，法律效力未经核验。", color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
                    SelectionContainer { Text(json, color = p.ink) }
                }
            })
    }
    // Confirm hides the dialog before calling onSwitchAccount; cancel and outside taps only hide
    // it.
    if (showSwitchDialog) {
        AlertDialog(onDismissRequest = { showSwitchDialog = false },
            confirmButton = { TextButton(onClick = { showSwitchDialog = false; onSwitchAccount() }, modifier = Modifier.testTag("listening-dialog-switch-confirm")) { switchConfirmContent(p) } },
            dismissButton = { TextButton(onClick = { showSwitchDialog = false }) { switchCancelContent(p) } },
            title = { switchDialogTitle() }, text = { switchDialogText() })
    }
}

// Part of the agreement confirmation screen: the section that shows the
// listening chain, the viewer's own records with their confirm, modify and
// reject actions, and the completion state. It uses ParticipantProgressCard,
// which is declared elsewhere in this file:
//   @Composable private fun ParticipantProgressCard(chain: ListeningChainView, viewer: ListeningViewer)
@Composable
private fun AgreementConfirmSection(
    state: ListeningConfirmUiState,
    viewModel: ListeningConfirmViewModel,
    onOpenAgreementDetail: (String) -> Unit,
) {
    val palette = LocalGarvoLixPalette.current
    val chain = state.chain
    val viewer = state.viewer

    // The spinner appears only while busy with no chain yet. Once a chain exists, a busy state
    // keeps the records on screen with their action buttons disabled.
    if (state.busy && chain == null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            CircularProgressIndicator(color = palette.sealRed)
        }
        return
    }

    // Everything below needs both chain and viewer, so if either is missing the section offers a
    // refresh and stops.
    if (chain == null || viewer == null) {
        HintPanel(
            message = "本人确认链读取中或不可用；请刷新。",
            validation = true,
        )
        SecondaryPaperButton(
            label = "刷新",
            onClick = viewModel::refresh,
        )
        return
    }

    // The completed card is added above the records, not in place of them; the record list below
    // still renders.
    if (state.selectedCompleted) {
        PaperCard(accent = true) {
            Text(
                text = "✓ 协议已完成（服务端 completed+evidence）",
                color = palette.pineGreen,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "已由参与者本人逐条确认；证明包只读，可独立复核（确认人=本人绑定手机号，脱敏；OTP≠实名）。",
                color = palette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
            state.selectedEvidenceSha?.let { sha256 ->
                Text(
                    text = "evidence sha256：$sha256",
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The click does nothing when no agreement is selected. The button is disabled and
            // relabelled while proofBusy, so repeated taps cannot start another load during one in
            // progress.
            SecondaryPaperButton(
                label = if (state.proofBusy) "读取证明中…" else "查看证明 JSON（只读）",
                onClick = {
                    val agreementId = state.selectedAgreementId ?: return@SecondaryPaperButton
                    viewModel.loadProof(agreementId)
                },
                enabled = !state.proofBusy,
                modifier = Modifier.fillMaxWidth().testTag("listening-view-proof"),
            )
            // A proof failure is shown inside the completed card, under the button.
            state.proofError?.let { proofError ->
                Text(
                    text = proofError,
                    color = palette.sealRed,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // 受限视角只展示本人的条目
    val myKey = viewer.participantKey
    val canSeeAll = viewer.canViewAll
    // With canViewAll every record passes. Otherwise only records whose subject is the viewer
    // pass, and a null participantKey leaves the list empty, which triggers the hint below.
    val visibleRecords = chain.records.filter {
        canSeeAll || (myKey != null && it.subjectParticipantKey == myKey)
    }

    // Per-participant progress is shown only to full-chain viewers.
    if (canSeeAll) {
        ParticipantProgressCard(chain = chain, viewer = viewer)
    }

    Text(
        text = if (canSeeAll) "全链原话与本人确认状态" else "我的原话（只显示/只可确认自己的）",
        color = palette.ink,
        style = MaterialTheme.typography.titleMedium,
    )

    // Shown when the filter leaves nothing, whether the chain is empty or none of its records are
    // the viewer's.
    if (visibleRecords.isEmpty()) {
        HintPanel(
            message = "没有可显示的原话记录：可能该协议还未同步听链，或你不是该协议的参与者。听链由发起人在生成协议时提交（参与者需填写本人手机号）。",
            validation = true,
        )
    }

    visibleRecords.forEach { record ->
        val isMine = myKey != null && record.subjectParticipantKey == myKey
        // The newest version is the one with the highest versionIndex, not the last in the list.
        // With versions at indexes 0 and 2, latestIndex is 2; with no versions latestIndex is 0
        // and the meaning falls back to rawText.
        val latestVersion = record.versions.maxByOrNull { it.versionIndex }
        val latestIndex = latestVersion?.versionIndex ?: 0
        val currentMeaning = latestVersion?.text ?: record.rawText
        val confirmed = record.status == "confirmed"
        // Only the record whose key equals editingRecordKey shows the rewording field.
        val isEditing = state.editingRecordKey == record.recordKey

        // Highlighted only for the viewer's own unconfirmed records, rejected ones included.
        PaperCard(
            modifier = Modifier.testTag("listening-record-${record.recordKey}"),
            accent = !confirmed && isMine,
        ) {
            Text(
                text = buildString {
                    append(record.subjectName)
                    append(" 的原话")
                    // A record spoken by someone other than its subject is labelled as relayed by
                    // saidByName; otherwise it is labelled as the subject's own words.
                    if (record.saidByParticipantKey != record.subjectParticipantKey) {
                        append("（由 ${record.saidByName} 转述）")
                    } else {
                        append("（本人原话）")
                    }
                },
                color = palette.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "原话：${record.rawText}",
                color = palette.ink,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = "我听到的是：$currentMeaning",
                color = palette.inkSoft,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The history line needs two or more versions. Indexes are shown one-based, so
            // versionIndex 0 reads v1 and 1 reads v2.
            if (record.versions.size > 1) {
                Text(
                    text = "改口版本（旧版保留）：" +
                        record.versions.joinToString(" ｜ ") {
                            "v${it.versionIndex + 1}: ${it.text}"
                        },
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Status text is chosen in order: rejected, confirmed, the viewer's own confirmable
            // record (no text, since the buttons follow), then waiting for the subject.
            if (record.status == "rejected") {
                // Takes the most recent reject action, so after several rejections the newest
                // reason shows. Without a reason, the colon part is left out.
                val lastReject = record.confirmations.lastOrNull {
                    it.action == "reject"
                }
                Text(
                    text = buildString {
                        append("✕ 你已拒绝这条")
                        lastReject?.rejectionReason?.let { reason -> append("：$reason") }
                        append("（可改口或重新确认；拒绝记录/理由会保留在证明中）")
                    },
                    color = palette.sealRedDark,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (confirmed) {
                // Falls back to the subject's name when confirmedByName is null.
                Text(
                    text = "✓ 已由 ${record.confirmedByName ?: record.subjectName} 本人确认",
                    color = palette.pineGreen,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (isMine && viewer.canConfirmOwn) {
                // 本人可确认：操作按钮在下方显示
            } else {
                Text(
                    text = "待 ${record.subjectName} 本人 OTP 登录后确认（记录人/发起人不能代确认）",
                    color = palette.sealRedDark,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Actions appear for the viewer's own unconfirmed records, which include rejected
            // ones, so a rejected record can still be confirmed, reworded or rejected again.
            if (!confirmed && isMine && viewer.canConfirmOwn) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Passes latestIndex, the version whose text is shown as currentMeaning.
                    PrimarySealButton(
                        label = "对，就是这个意思",
                        onClick = { viewModel.confirm(record.recordKey, latestIndex) },
                        enabled = !state.busy,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("listening-confirm-${record.recordKey}"),
                    )
                    // startModify receives currentMeaning, the latest version's text or rawText.
                    SecondaryPaperButton(
                        label = "不对，我改",
                        onClick = { viewModel.startModify(record.recordKey, currentMeaning) },
                        enabled = !state.busy,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("listening-modify-${record.recordKey}"),
                    )
                }
                SecondaryPaperButton(
                    label = "我拒绝这条（不是这个意思）",
                    onClick = { viewModel.startReject(record.recordKey) },
                    enabled = !state.busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("listening-reject-${record.recordKey}"),
                )

                // The field appears only for this record. Its text lives in state.editingText, and
                // each keystroke goes through updateEditingText.
                if (isEditing) {
                    OutlinedTextField(
                        value = state.editingText,
                        onValueChange = viewModel::updateEditingText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("listening-modify-input"),
                        label = { Text("我的意思是") },
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The reworded text is submitted against latestIndex, the version being
                        // replaced.
                        PrimarySealButton(
                            label = "提交改口并由本人确认",
                            onClick = {
                                viewModel.submitModify(record.recordKey, latestIndex)
                            },
                            enabled = !state.busy,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("listening-modify-submit"),
                        )
                        // Unlike the submit buttons, cancel stays enabled while busy.
                        SecondaryPaperButton(
                            label = "取消",
                            onClick = viewModel::cancelModify,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                // The reject field is keyed the same way, by rejectRecordKey; its text lives in
                // state.rejectReason.
                if (state.rejectRecordKey == record.recordKey) {
                    OutlinedTextField(
                        value = state.rejectReason,
                        onValueChange = viewModel::updateRejectReason,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("listening-reject-reason"),
                        label = { Text("拒绝理由") },
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        PrimarySealButton(
                            label = "提交拒绝（本人操作）",
                            onClick = {
                                viewModel.submitReject(record.recordKey, latestIndex)
                            },
                            enabled = !state.busy,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("listening-reject-submit"),
                        )
                        SecondaryPaperButton(
                            label = "取消",
                            onClick = viewModel::cancelReject,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }

    // The all-confirmed hint needs at least one record and none pending, so a viewer with no
    // records sees nothing here.
    if (viewer.myPendingCount == 0 && viewer.myRecordCount > 0) {
        HintPanel(
            message = "我的记录已全部本人确认。若整份协议还有待确认项，请切换到下一位参与者；全部确认后由发起人完成协议。",
        )
    }

    // Uses chain.allConfirmed as given, not a count over the visible records, so a restricted
    // viewer also sees it.
    if (chain.allConfirmed) {
        PaperCard(accent = true) {
            Text(
                text = "✓ 全部参与者已本人确认",
                color = palette.pineGreen,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "可以切换到发起人账号回详情完成协议；完成只认服务端 completed+evidence，旧会话不能继续确认。",
                color = palette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // Refresh is always shown; the detail button is added only for creators.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryPaperButton(
            label = "刷新服务端状态",
            onClick = viewModel::refresh,
            modifier = Modifier.weight(1f),
        )
        if (viewer.isCreator) {
            // Opens the detail only when an agreement is selected; with a null id the tap does
            // nothing.
            SecondaryPaperButton(
                label = "回详情/查看证明",
                onClick = {
                    state.selectedAgreementId?.let(onOpenAgreementDetail)
                },
                modifier = Modifier
                    .weight(1f)
                    .testTag("listening-open-detail"),
            )
        }
    }
}
