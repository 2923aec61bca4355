/*
 * Renders the enterprise-space tab as a LazyColumn that is rebuilt from the state held by
 * EnterpriseSpaceViewModel, which reloads on every resume. The main composable works through gates
 * in a fixed order: initial loading, a profile that failed to load, and an unbound enterprise.
 * Each gate can end the list early. Past the gates come the entity card, status counts, the
 * resumable draft, role-based actions, the collapsible tools section and the agreement list.
 * Agreement statuses are sorted into pending, completed or in-flight by the private helpers, and
 * the member role decides which actions appear. Every button only calls a navigation lambda
 * supplied by the caller, so this file does no navigation itself.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.BuildConfig
import com.garvolix.app.Graph
import com.garvolix.app.data.Agreement
import com.garvolix.app.data.EnterpriseCopy
import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.data.EnterpriseMemberInfo
import com.garvolix.app.ui.components.EmptyBox
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.LoadingIndicator
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.components.StatusBadge
import com.garvolix.app.ui.theme.GarvoLixPalette
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * An enterprise counts as unbound while no entity with a company name is known.
 */
private fun isUnboundEnterprise(ent: EnterpriseEntity?, member: EnterpriseMemberInfo?): Boolean {
    // A null entity, or a company name that is null or blank, means unbound.
    if (ent == null || ent.companyName.isNullOrBlank()) return true
    return member == null && ent.companyName.isBlank()
}

/** 待处理 = draft/invited/viewed/reviewing/pending_approval/pending_legal_sign/legal_signed/guest_confirmed/initiator_confirmed。 */
private fun isPendingStatus(status: String): Boolean = listOf(
    "draft",
    "invited",
    "viewed",
    "reviewing",
    "pending_approval",
    "pending_legal_sign",
    "legal_signed",
    "guest_confirmed",
    "initiator_confirmed",
).contains(status)

/**
 * Statuses are matched by exact, case-sensitive string equality. Any status in neither this list
 * nor the pending list counts as in flight, so a new or unknown status lands in the 进行中 tile.
 */
private fun isCompletedStatus(status: String): Boolean = listOf(
    "completed",
    "sealed",
    "archived",
).contains(status)

/**
 * Read-only 企业空间 panel: enterprise info, status counts, the enterprise draft
 * entry, a collapsible "工具" section and the enterprise agreement list.
 */
@Composable
fun EnterpriseSpaceScreen(
    onStartEnterpriseDraft: () -> Unit,
    onOpenAgreement: (String) -> Unit,
    onOpenEnterpriseAuth: () -> Unit = {},
    onOpenEnterpriseRequests: () -> Unit = {},
    onOpenEnterpriseNotices: () -> Unit = {},
    onOpenFormats: () -> Unit = {},
    onOpenAiSignoff: () -> Unit = {},
    // Debug-only entry to the 合同工作台 PoC.
    onOpenB2bPoc: () -> Unit = {},
    onBackToPersonal: () -> Unit = {},
) {
    // The factory only builds the view model the first time for this owner; later recompositions
    // get the same instance, which is backed by the shared Graph.agreementRepo.
    val vm = viewModel<EnterpriseSpaceViewModel>(factory = viewModelFactory { initializer { EnterpriseSpaceViewModel(Graph.agreementRepo) } })
    // State is collected only while the lifecycle is at least STARTED, so updates made while the
    // screen is hidden show up after it resumes.
    val state by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current
    // Held with plain remember, so the tools section starts collapsed again whenever this
    // composable leaves composition or the activity is recreated.
    var showTools by remember { mutableStateOf(false) }

    // Re-load this tab's data whenever the screen resumes.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }

    val ent = state.enterprise
    // Gated on profileLoaded so a null entity during the first load shows the loading placeholder,
    // not the unbound panel.
    val unbound = state.profileLoaded && isUnboundEnterprise(ent, state.enterpriseMember)
    val pendingAgreements = state.items.count { isPendingStatus(it.status) }
    val completedCount = state.items.count { isCompletedStatus(it.status) }
    // For example, statuses draft, completed and an unrecognised one give the counts 1 pending, 1
    // completed and 1 in flight. The three tiles always add up to items.size.
    val inFlight = state.items.count { !isPendingStatus(it.status) && !isCompletedStatus(it.status) }
    // Which actions are offered depends on the enterprise member role.
    val role = state.activeRole
    // Roles are compared as exact strings. A role outside these four gets neither flag, which
    // makes ActionsCard show its hint and EmptyAgreements fall back to its generic text.
    val canAuthorizeSign = role == "business" || role == "admin"
    val canPersonalSign = role == "authorized_signer" || role == "legal_rep"
    // 续填: the first "draft"/"invited" agreement is treated as resumable.
    val resumableDraft = state.items.firstOrNull { it.status == "draft" || it.status == "invited" }

    // Each return@LazyColumn below only leaves this item-building lambda. Items added before it
    // stay, and everything after it is skipped for this composition.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(p.bg).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is added before any gate, so it shows in every state.
        item { EnterpriseSpaceHeader(p) }

        // While the initial profile load is in flight, render only a loading
        // placeholder so the enterprise panel never shows before the entity is known.
        if (state.loading && !state.profileLoaded) { item { LoadingIndicator(p) }; return@LazyColumn }

        // The profile could not be loaded at all: show the error and a way back only.
        if (state.profileError != null && !state.profileLoaded) {
            // Retry runs a full load, which refreshes the profile and the agreements together.
            item { ProfileErrorCard(vm, state) }
            item { BackToPersonalButton(onBackToPersonal) }
            item { ProfileRetryCard() }
            return@LazyColumn
        }
        // A failure after a successful load keeps the loaded data and only shows a
        // non-blocking error banner above it.
        if (state.profileError != null) {
            // This branch is reached only when profileLoaded is true, so the stale data below
            // stays visible.
            item { ProfileErrorBanner(vm, state) }
        }

        // Loaded, but no enterprise entity is bound yet: offer joining/creating and
        // going back to the personal space, nothing else.
        if (unbound) {
            // Joining and certifying go through the same destination as the tools entry 企业认证与成员.
            item { UnboundEnterpriseCard(p = p, onApplyJoin = onOpenEnterpriseAuth, onBackToPersonal = onBackToPersonal) }
            item { UnboundEnterpriseBanner() }
            item { UnboundEnterpriseHint() }
            return@LazyColumn
        }

        // 1) Enterprise entity & quota (read-only).
        item { EnterpriseSpaceItem(ent, p, role, vm) }

        // 2) Pending / in-flight / completed counts (read-only)
        item { StatsRow(pendingCount = pendingAgreements, inFlightCount = inFlight, completedCount = completedCount) }

        // 3) 续填 — only when there's a resumable draft and the role may start drafts.
        if (resumableDraft != null && canAuthorizeSign) {
            // Opens the draft by id through the same callback the agreement list uses, not through
            // onStartEnterpriseDraft.
            item { ContinueDraftCard(p = p, draft = resumableDraft, onContinue = { onOpenAgreement(resumableDraft.id) }) }
        }

        // 4) Enterprise actions, chosen by member role.
        item {
            ActionsCard(
                canAuthorizeSign = canAuthorizeSign,
                onStartEnterpriseDraft = onStartEnterpriseDraft,
                canPersonalSign = canPersonalSign,
                onOpenEnterpriseRequests = onOpenEnterpriseRequests,
            )
        }

        // Debug-only: 合同工作台 PoC entry, absent from release builds.
        if (BuildConfig.DEBUG) {
            item { DebugPocCard(p = p, onOpenB2bPoc = onOpenB2bPoc) }
        }

        // 5) Collapsible 工具 section.
        item {
            // Flipping showTools recomposes the list, which adds or removes the ToolsCard item
            // below.
            ToolsToggleRow(expanded = showTools, onToggle = { showTools = !showTools })
        }
        if (showTools) {
            item {
                ToolsCard(
                    onOpenEnterpriseAuth = onOpenEnterpriseAuth,
                    onOpenEnterpriseRequests = onOpenEnterpriseRequests,
                    role = role,
                    onOpenEnterpriseNotices = onOpenEnterpriseNotices,
                    onOpenFormats = onOpenFormats,
                    onOpenAiSignoff = onOpenAiSignoff,
                    onBackToPersonal = onBackToPersonal,
                )
            }
        }

        // 6) Hint
        item { FooterHint(p) }

        // 7) Agreements list (read-only)
        if (state.loading) {
            // If loading is true at this point, profileLoaded must be true, because the first gate
            // returned otherwise. Only the list area shows a spinner then, while the panels above
            // stay visible.
            item { LoadingIndicator(p) }
        } else if (state.error != null) item { ErrorCard(vm, state) }
        else if (state.items.isEmpty()) item { EmptyAgreements(canAuthorizeSign, canPersonalSign) }
        else items(state.items, key = { it.id }) { ag -> AgreementItem(ag, onOpenAgreement, p) }

        // Always the last item, so the list ends with 24dp of space in every non-gated state.
        item { EnterpriseFooter() }
    }
}

/**
 * Shows the count as a plain integer above its label; the value is not formatted or capped.
 */
@Composable
private fun StatTile(label: String, value: Int, modifier: Modifier = Modifier) {
    val p = LocalGarvoLixPalette.current
    PaperCard(modifier) {
        Text(value.toString(), style = MaterialTheme.typography.headlineSmall, color = p.sealRed)
        Text(label, style = MaterialTheme.typography.bodySmall, color = p.inkMuted)
    }
}

@Composable
private fun EnterpriseSpaceHeader(p: GarvoLixPalette) {
    // The top padding separates the header from the screen edge, because the list itself only pads
    // horizontally.
    Text("企业空间", color = p.ink, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(top = 16.dp))
}

@Composable
private fun ProfileErrorCard(vm: EnterpriseSpaceViewModel, state: EnterpriseSpaceState) {
    // orEmpty guards the nullable type; callers only reach this when profileError is non-null.
    ErrorBox(state.profileError.orEmpty(), onRetry = { vm.load() })
}

@Composable
private fun BackToPersonalButton(onBackToPersonal: () -> Unit) {
    SecondaryPaperButton("返回个人空间", onBackToPersonal)
}

@Composable
private fun ProfileRetryCard() {
    HintPanel("企业信息暂不可用：可重试，或先返回个人空间。")
}

@Composable
private fun ProfileErrorBanner(vm: EnterpriseSpaceViewModel, state: EnterpriseSpaceState) {
    // Renders the same ErrorBox as ProfileErrorCard. The two differ only in which branch places
    // them, blocking or above loaded data.
    ErrorBox(state.profileError.orEmpty(), onRetry = { vm.load() })
}

@Composable
private fun UnboundEnterpriseCard(p: GarvoLixPalette, onApplyJoin: () -> Unit, onBackToPersonal: () -> Unit) {
    PaperCard {
        Text("尚未绑定企业", color = p.ink, style = MaterialTheme.typography.titleMedium)
        PrimarySealButton("加入/认证企业", onApplyJoin)
        SecondaryPaperButton("返回个人空间", onBackToPersonal)
    }
}

@Composable
private fun UnboundEnterpriseBanner() {
    // Shown with warning styling, so it stands out from the neutral hint below it.
    HintPanel(EnterpriseCopy.MOCK_BANNER, isWarning = true)
}

@Composable
private fun UnboundEnterpriseHint() {
    HintPanel("绑定企业后，才会显示企业协议、审批、通知等企业功能。")
}

@Composable
private fun StatsRow(pendingCount: Int, inFlightCount: Int, completedCount: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each tile takes weight 1f, so the three split the row width equally, minus the 8dp gaps.
        StatTile("待处理", pendingCount, Modifier.weight(1f))
        StatTile("进行中", inFlightCount, Modifier.weight(1f))
        StatTile("已完成", completedCount, Modifier.weight(1f))
    }
}

@Composable
private fun ContinueDraftCard(p: GarvoLixPalette, draft: Agreement, onContinue: () -> Unit) {
    PaperCard {
        // A blank title falls back to a placeholder name, so the card never shows an empty label
        // after 续填：.
        Text("续填：${draft.title.ifBlank { "未命名企业协议" }}", color = p.ink, style = MaterialTheme.typography.titleMedium)
        PrimarySealButton("继续填写", onContinue)
    }
}

@Composable
private fun ActionsCard(
    canAuthorizeSign: Boolean,
    onStartEnterpriseDraft: () -> Unit,
    canPersonalSign: Boolean,
    onOpenEnterpriseRequests: () -> Unit,
) {
    PaperCard {
        // The two role buttons are checked on their own, so a role could show both. The hint
        // appears only when neither applies.
        if (canAuthorizeSign) PrimarySealButton("发起企业协议", onStartEnterpriseDraft)
        if (canPersonalSign) SecondaryPaperButton("待我审批/确认", onOpenEnterpriseRequests)
        if (!canAuthorizeSign && !canPersonalSign) HintPanel("当前角色无发起或签署操作，可在「工具」中查看。")
    }
}

@Composable
private fun DebugPocCard(p: GarvoLixPalette, onOpenB2bPoc: () -> Unit) {
    PaperCard {
        Text(B2bPocCopy.TITLE, color = p.ink, style = MaterialTheme.typography.titleMedium)
        Text(B2bPocCopy.BADGE, color = p.sealRed, style = MaterialTheme.typography.bodySmall)
        // The whole card appears only when the caller's BuildConfig.DEBUG check passes.
        SecondaryPaperButton("打开合同工作台 POC", onOpenB2bPoc)
    }
}

@Composable
private fun ToolsToggleRow(expanded: Boolean, onToggle: () -> Unit) {
    // The arrow reflects the current expanded value passed in; the state itself lives in
    // EnterpriseSpaceScreen.
    TextButton(onClick = onToggle) { Text(if (expanded) "工具 ▲" else "工具 ▼") }
}

@Composable
private fun ToolsCard(
    onOpenEnterpriseAuth: () -> Unit,
    onOpenEnterpriseRequests: () -> Unit,
    role: String,
    onOpenEnterpriseNotices: () -> Unit,
    onOpenFormats: () -> Unit,
    onOpenAiSignoff: () -> Unit,
    onBackToPersonal: () -> Unit,
) {
    PaperCard {
        // The buttons appear for every role, unlike ActionsCard, so tools stay reachable even when
        // no signing action is offered.
        SecondaryPaperButton("企业认证与成员", onOpenEnterpriseAuth)
        SecondaryPaperButton("内部申请审批", onOpenEnterpriseRequests)
        SecondaryPaperButton("企业通知", onOpenEnterpriseNotices)
        SecondaryPaperButton("格式合同确认", onOpenFormats)
        SecondaryPaperButton("AI 签核", onOpenAiSignoff)
        SecondaryPaperButton("返回个人空间", onBackToPersonal)
    }
}

@Composable
private fun FooterHint(p: GarvoLixPalette) {
    Text(EnterpriseCopy.C2B_DISCLAIMER, color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun ErrorCard(vm: EnterpriseSpaceViewModel, state: EnterpriseSpaceState) {
    ErrorBox(state.error.orEmpty(), onRetry = { vm.load() })
}

@Composable
private fun EmptyAgreements(canAuthorizeSign: Boolean, canPersonalSign: Boolean) {
    // Message priority follows role. A business or admin user sees the invitation to start one, a
    // signer or legal rep sees the nothing-to-confirm text, and anyone else sees the plain text.
    EmptyBox(if (canAuthorizeSign) "暂无企业协议，可发起一份企业协议。" else if (canPersonalSign) "暂无待你确认的企业协议。" else "暂无企业协议。")
}

@Composable
private fun AgreementItem(ag: Agreement, onOpenAgreement: (String) -> Unit, p: GarvoLixPalette) {
    // The whole card is the click target and passes only the agreement id, so the destination must
    // look the agreement up again.
    PaperCard(onClick = { onOpenAgreement(ag.id) }) {
        Text(ag.title.ifBlank { "未命名协议" }, color = p.ink, style = MaterialTheme.typography.titleMedium)
        // The counterparty text is shown as-is, with no blank fallback like the title has.
        Text(ag.counterparty, color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
        StatusBadge(ag.status)
    }
}

@Composable
private fun EnterpriseFooter() {
    // A fixed 24dp gap keeps the last card from sitting flush against the bottom edge.
    Spacer(Modifier.height(24.dp))
}
