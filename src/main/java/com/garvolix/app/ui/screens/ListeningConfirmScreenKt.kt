package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvolix.app.Graph
import com.garvolix.app.data.ListeningViewer
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

@Composable private fun listeningConfirmTitle(p: GarvoLixPalette) { Text("健听确认", color = p.ink) }

/**
 * Back is disabled while loading. With an agreement selected, it first returns to the pending list
 * by clearing the selection, and only leaves the screen when nothing is selected.
 */
@Composable private fun listeningConfirmNavigationIcon(s: ListeningConfirmUiState, vm: ListeningConfirmViewModel, onBack: () -> Unit, p: GarvoLixPalette) {
    IconButton(
        onClick = { when { s.loading -> Unit; s.selectedAgreementId != null -> vm.clearSelection(); else -> onBack() } },
        modifier = Modifier.testTag("listening-back"),
        enabled = !s.loading,
    ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = if (s.loading) p.inkSoft else p.ink) }
}

@Composable private fun proofCloseLabel() { Text("关闭") }
@Composable private fun proofDialogTitle() { Text("健听只读证明") }
@Composable private fun switchConfirmContent(p: GarvoLixPalette) { Text("退出当前登录（切换）", color = p.gold) }
@Composable private fun switchCancelContent(p: GarvoLixPalette) { Text("取消", color = p.inkSoft) }
@Composable private fun switchDialogTitle() { Text("切换参与者账号？") }
@Composable
private fun switchDialogText() {
    Text("将清除当前本人的登录凭据（garvolix_token / 本机缓存），并返回登录页，便于换成另一手机号 OTP 登录。不会删除服务器上的订单与协议记录。")
}

/**
 * The combined creator-and-participant case must come first, since either single flag would match
 * it too. With neither flag set, the viewer is shown as read-only.
 */
private fun roleText(viewer: ListeningViewer): String = when {
    viewer.isCreator && viewer.isParticipant -> "发起人 / 参与人（记录人）"
    viewer.isCreator -> "发起人"
    viewer.isParticipant -> "参与者"
    else -> "只读"
}

@Composable
fun ListeningConfirmScreen(onBack: () -> Unit, onSwitchAccount: () -> Unit, onOpenAgreementDetail: (String) -> Unit = {}, initialAgreementId: String? = null) {
    // The fixed key makes every call in the same owner return one ViewModel instance, so the
    // factory only runs when none exists yet.
    val vm: ListeningConfirmViewModel = viewModel(key = "listening-confirm", factory = viewModelFactory { initializer { ListeningConfirmViewModel(Graph.agreementRepo) } })
    val s by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current
    var showSwitchDialog by remember { mutableStateOf(false) }
    // Runs on every resume, not just the first, so returning from the detail screen or from the
    // background reloads state with the same initial agreement id.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.onResume(initialAgreementId) }
    Scaffold(topBar = { TopAppBar(title = { listeningConfirmTitle(p) }, navigationIcon = { listeningConfirmNavigationIcon(s, vm, onBack, p) }, colors = TopAppBarDefaults.topAppBarColors(containerColor = p.surface)) }, containerColor = p.bg) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ViewerCard(s.viewer, s.selectedAgreementId)
            s.error?.let { ErrorBox(it) { vm.refresh() } }; s.message?.let { HintPanel(it) }
            // The selected agreement id alone decides whether the pending list or the
            // single-agreement confirm view is shown.
            if (s.selectedAgreementId == null) PendingListSection(s, vm) else AgreementConfirmSection(s, vm, onOpenAgreementDetail)
            SecondaryPaperButton("切换参与者账号（退出当前登录，用本人手机号 OTP 登录）", { showSwitchDialog = true }, Modifier.fillMaxWidth().testTag("listening-switch-account"))
            HintPanel(
                "同一部手机轮流确认：确认完自己的记录后，退出/切换到下一位参与者本人 OTP 登录；" +
                    "记录人不能代确认。OTP 只验证手机号持有，不代表实名或身份真实性。",
            )
        }
    }
    // The dialog stays open as long as the ViewModel holds proof JSON. Both outside dismissal and
    // the close button clear it through dismissProof. The body is capped at 420dp and scrolls, so
    // long proofs stay inside the dialog.
    s.proofJson?.let { json ->
        AlertDialog(onDismissRequest = vm::dismissProof, confirmButton = { TextButton(onClick = vm::dismissProof, modifier = Modifier.testTag("listening-proof-close")) { proofCloseLabel() } }, title = { proofDialogTitle() },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    Text("只读 JSON；确认人=参与者本人绑定手机号（脱敏），未确认/拒绝项如实标注；不构成合同签署/法律意见，法律效力未经核验。", color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
                    SelectionContainer { Text(json, color = p.ink) }
                }
            })
    }
    // The flag is kept with remember, not in the ViewModel, so it is lost on configuration change.
    // Confirm hides the dialog before handing off to onSwitchAccount.
    if (showSwitchDialog) {
        AlertDialog(onDismissRequest = { showSwitchDialog = false },
            confirmButton = { TextButton(onClick = { showSwitchDialog = false; onSwitchAccount() }, modifier = Modifier.testTag("listening-dialog-switch-confirm")) { switchConfirmContent(p) } },
            dismissButton = { TextButton(onClick = { showSwitchDialog = false }) { switchCancelContent(p) } },
            title = { switchDialogTitle() }, text = { switchDialogText() })
    }
}
