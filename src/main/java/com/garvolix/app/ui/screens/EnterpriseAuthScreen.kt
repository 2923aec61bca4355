package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.BuildConfig
import com.garvolix.app.Graph
import com.garvolix.app.data.EnterpriseCopy
import com.garvolix.app.data.EnterpriseMeResponse
import com.garvolix.app.data.EnterpriseStateView
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.LoadingIndicator
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.components.SubpageHeader
import com.garvolix.app.ui.theme.GarvoLixPalette
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * Composable screen: gets a view model, collects its state, loads on first composition and again
 * on each resume, shows a fixed bottom action bar and a list whose data cards appear only once
 * `me` is loaded, and drives two confirmation dialogs from local nullable member ids.
 */
@Composable
fun EnterpriseAuthScreen(
    onBack: () -> Unit,
    onOpenMessages: () -> Unit = {},
    onOpenReview: () -> Unit = {},
) {
    // The factory's initializer runs only when no view model exists yet for the current owner, so
    // `Graph.agreementRepo` is handed over once and later recompositions reuse the same instance.
    val vm: EnterpriseAuthViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EnterpriseAuthViewModel(Graph.agreementRepo) }
        },
    )
    // The State holder is kept as `stateRef` because the card item helpers below are passed the
    // holder itself rather than a snapshot, while `state` reads the same holder by delegation.
    val stateRef = vm.state.collectAsStateWithLifecycle()
    val state by stateRef
    // Holds the user id of the member waiting for removal confirmation, where null means no
    // dialog. The holder is passed to the remove card and `confirmRemoveId` delegates to it, so a
    // write through either one opens or closes the dialog below.
    val confirmRemove = remember { mutableStateOf<String?>(null) }
    var confirmRemoveId by confirmRemove
    // Same pattern for revoking a signing authorization, with a separate holder so the two dialogs
    // never share a pending id.
    val confirmRevoke = remember { mutableStateOf<String?>(null) }
    var confirmRevokeId by confirmRevoke
    val p = LocalGarvoLixPalette.current

    // Runs once when the screen enters composition. The ON_RESUME effect below also fires when the
    // screen first reaches resumed, so `load()` can be called twice on first appearance.
    LaunchedEffect(Unit) { vm.load() }
    // Reload whenever the screen returns to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }

    Scaffold(
        containerColor = p.bg,
        bottomBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both bar buttons are disabled while `state.busy`, which keeps a second request
                // from starting during one in flight. With `weight(1f)` on each, the row is split
                // evenly in debug builds, and the submit button fills it alone otherwise.
                PrimarySealButton(
                    text = "提交认证",
                    enabled = !state.busy,
                    onClick = { vm.submitCertification() },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("enterprise-certify-fixed"),
                )
                // `BuildConfig.DEBUG` is false in release builds, so the mock review shortcut only
                // appears in debug builds.
                if (BuildConfig.DEBUG) {
                    SecondaryPaperButton(
                        text = "模拟审核通过",
                        enabled = !state.busy,
                        onClick = { vm.mockReview(true) },
                        modifier = Modifier.weight(1f),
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
                .padding(16.dp)
                .testTag("enterprise-auth-list"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header is always first. The loading, error and message items are each added
            // independently, so an error can show together with a message and with previously
            // loaded cards.
            item { SubpageHeader("企业认证与成员", onBack = onBack) }
            if (state.loading) item { LoadingIndicator() }
            state.error?.let { item { ErrorCard(it) } }
            state.message?.let { item { MessageCard(it, p) } }

            // Every data card depends on `me`, so until the first successful load only the header
            // and status items are shown.
            state.me?.let { me ->
                val ent = me.enterprise
                item { EnterpriseSummary(ent, p) }
                item { ReviewStatusCard(me, onOpenMessages, vm, state, onOpenReview) }
                // Each helper call returns a function that is then applied to the item's scope
                // through `(this)`.
                item { EnterpriseAuthCertCardItem(vm, stateRef)(this) }
                item { EnterpriseAuthRemoveCardItem(me, vm, confirmRemove, stateRef)(this) }
                item { EnterpriseAuthAuthorizationsCardItem(me, vm, confirmRevoke, stateRef)(this) }
                item { EnterpriseAuthCounterpartyCardItem(me, ent, vm, p, stateRef)(this) }
                item { FooterCard(me, vm, state) }
            }
        }
    }

    // The dialog is shown while a remove id is pending. Confirm clears the id before calling
    // `removeMember`, so the dialog closes at once; dismissing or tapping outside only clears it.
    confirmRemoveId?.let { userId ->
        AlertDialog(
            onDismissRequest = { confirmRemoveId = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemoveId = null
                    vm.removeMember(userId)
                }) { Text("确认移除") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemoveId = null }) { Text("取消") }
            },
            title = { Text("移除企业成员资格") },
            text = {
                Text(
                    "确认移除该成员的企业签署资格？只影响应用内权限，不等同于账号注销法律责任。",
                    style = MaterialTheme.typography.bodySmall,
                )
            },
        )
    }

    // Same flow as the remove dialog, calling `revokeAuthorization` with the pending id.
    confirmRevokeId?.let { userId ->
        AlertDialog(
            onDismissRequest = { confirmRevokeId = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmRevokeId = null
                    vm.revokeAuthorization(userId)
                }) { Text("确认撤销") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRevokeId = null }) { Text("取消") }
            },
            title = { Text("撤销签署授权") },
            text = {
                Text(
                    "确认撤销该成员的企业签署授权？未来新签显式选择该授权时将被拦截。",
                    style = MaterialTheme.typography.bodySmall,
                )
            },
        )
    }
}

@Composable
private fun ErrorCard(message: String) {
    // Errors use the warning style of the hint panel.
    HintPanel(message, isWarning = true)
}

@Composable
private fun MessageCard(message: String, p: GarvoLixPalette) {
    // Status messages are drawn in `pineGreen` inside a plain card, which sets them apart from
    // warning-styled errors.
    PaperCard { Text(message, color = p.pineGreen, style = MaterialTheme.typography.bodyMedium) }
}

@Composable
private fun EnterpriseSummary(ent: EnterpriseStateView, p: GarvoLixPalette) {
    PaperCard {
        // `ifBlank` catches both empty and whitespace-only names and shows a placeholder instead.
        Text(ent.companyName.ifBlank { "未填写企业名称" }, color = p.ink, style = MaterialTheme.typography.titleMedium)
        // A blank masked credit code is shown as a dash, and the raw role value is turned into
        // display text through `EnterpriseCopy.roleLabel`.
        Text("统一社会信用代码：${ent.usccMasked.ifBlank { "—" }} · 我的角色：${EnterpriseCopy.roleLabel(ent.myRole)}", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
        // Only mock enterprises get this red line. A null `mockLabel` falls back to the shared
        // `MOCK_ENTERPRISE` text.
        if (ent.mock) Text(ent.mockLabel ?: EnterpriseCopy.MOCK_ENTERPRISE, color = p.sealRed, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Certification state with the review basis; review results arrive as messages. Materials and
 * appeals have a page of their own.
 */
@Composable
private fun ReviewStatusCard(
    me: EnterpriseMeResponse,
    onOpenMessages: () -> Unit,
    vm: EnterpriseAuthViewModel,
    state: EnterpriseAuthState,
    onOpenReview: () -> Unit,
) {
    val cert = me.enterprise.certification
    PaperCard(Modifier.fillMaxWidth()) {
        // The label is built from the state together with the mock flag, review level, third-party
        // verification flag and verification label, so the same state can read differently
        // depending on those flags.
        Text(
            "认证状态：" + EnterpriseCopy.certStateLabel(cert.state, cert.mock, cert.reviewLevel, cert.thirdPartyVerified, cert.verificationLabel),
            fontWeight = FontWeight.Bold,
        )
        // The reject and needs-info lines appear only when the matching fields are non-null, and
        // each is shown independently.
        cert.rejectReason?.let { Text("驳回原因：$it", style = MaterialTheme.typography.bodySmall) }
        cert.needsInfoReason?.let { Text("待补件：$it", style = MaterialTheme.typography.bodySmall) }
        Text(EnterpriseCopy.REVIEW_BASIS, style = MaterialTheme.typography.bodySmall)
        Text(EnterpriseCopy.REVIEW_RESULT_NOTICE, style = MaterialTheme.typography.bodySmall)
        SecondaryPaperButton("消息", onOpenMessages)
        SecondaryPaperButton("认证材料与申诉", onOpenReview)
    }
}

@Composable
private fun FooterCard(me: EnterpriseMeResponse, vm: EnterpriseAuthViewModel, state: EnterpriseAuthState) {
    PaperCard(Modifier.fillMaxWidth()) {
        // Each seal takes one line, and the unverified suffix is appended only when `verified` is
        // false.
        me.seals.forEach { Text("印章：${it.sealName} · ${it.status}${if (it.verified) "" else "（未核验）"}", style = MaterialTheme.typography.bodySmall) }
        // The field's text lives in the view model state. Each keystroke goes through `vm.set`
        // with a `copy`, so the typed name persists across recompositions.
        OutlinedTextField(
            state.sealRegisterName,
            { v -> vm.set { it.copy(sealRegisterName = v) } },
            label = { Text("印章名称") },
            modifier = Modifier.fillMaxWidth(),
        )
        // The register button is disabled while `busy`, like the bottom bar buttons.
        SecondaryPaperButton("登记印章", { vm.registerSeal() }, enabled = !state.busy)
        Text(EnterpriseCopy.MOCK_BANNER, style = MaterialTheme.typography.bodySmall)
    }
}
