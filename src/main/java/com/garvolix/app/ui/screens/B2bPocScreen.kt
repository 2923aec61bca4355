/*
 * Renders one scrolling list that switches among three modes from B2bPocViewModel's state: the
 * create form when creating is true, a record's detail when selected is set, and otherwise the
 * sent/inbox list. The view model reloads on every resume, and both back paths close the form or
 * detail before leaving. The top-level helpers are pure functions of the state and a record. They
 * match our enterprise id against the record's initiator and counterparty to choose labels and
 * allowed actions.
 */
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.data.EnterpriseCopy
import com.garvolix.app.ui.components.EmptyBox
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.LoadingIndicator
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.LocalGarvoLixPalette
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 合同工作台 POC（debug）：列表（我发起 / 待我处理）、发起表单（查对方企业 + POC 事实）与
 * 记录详情（接受、本人确认、拒绝）。onLogout 用于切换企业账号。
 */
@Composable
fun B2bPocScreen(onBack: () -> Unit, onLogout: () -> Unit) {
    // One view model exists per owner; the factory takes both repositories from Graph.
    val vm: B2bPocViewModel = viewModel(
        factory = viewModelFactory {
            initializer { B2bPocViewModel(Graph.b2bPocRepo, Graph.agreementRepo) }
        }
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current

    // load runs on each ON_RESUME, including the first, so returning from another screen refreshes
    // the data.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }
    // The create form and an open record close before the screen is left.
    BackHandler(enabled = state.creating || state.selected != null) {
        // Creating is checked before a selected record, the same order the header back button
        // uses.
        if (state.creating) vm.closeCreate() else vm.closeDetail()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(p.bg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Same order as system back: the form closes first, then the detail, and only from
                // the list does it leave through onBack.
                TextButton(onClick = {
                    if (state.creating) vm.closeCreate() else if (state.selected != null) vm.closeDetail() else onBack()
                }) { Text("返回") }
                Text(B2bPocCopy.TITLE, color = p.ink, style = MaterialTheme.typography.titleLarge)
            }
            Text("${B2bPocCopy.BADGE} · ${B2bPocCopy.BOUNDARY}", color = p.sealRedDark, style = MaterialTheme.typography.labelMedium)
            Text(B2bPocCopy.NOTICE, color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
        }
        // A message, when present, shows in every mode above the content.
        state.message?.let { item { Text(it, color = p.pineGreen, style = MaterialTheme.typography.bodyMedium) } }

        // The record is read once into a local so the smart cast to non-null holds inside its
        // branch.
        val rec = state.selected
        // Creating takes precedence, so if both creating and selected are set, the form shows.
        if (state.creating) {
            item {
                PaperCard(Modifier.fillMaxWidth()) {
                    Text("1) 对方企业（名称模糊 / USCC 精确）", color = p.ink, style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(
                        value = state.cpQuery,
                        onValueChange = { v -> vm.set { copy(cpQuery = v) } },
                        modifier = Modifier.fillMaxWidth().testTag("a7-poc-cp-query"),
                        label = { Text("对方企业名称或统一社会信用代码") },
                        singleLine = true,
                    )
                    // The button is disabled while cpSearching, so it runs one lookup at a time.
                    SecondaryPaperButton("查询对方企业", onClick = { vm.searchCounterparty() }, enabled = !state.cpSearching)
                    // Each result is a button; tapping one selects it as counterparty, which then
                    // shows below as 已选择.
                    state.cpResults.forEach { item ->
                        SecondaryPaperButton(item.companyName, onClick = { vm.selectCounterparty(item) })
                    }
                    state.cpSelected?.let { Text("已选择：${it.companyName}", color = p.pineGreen, style = MaterialTheme.typography.bodyMedium) }
                }
            }
            item { PaperCard(Modifier.fillMaxWidth()) { PocCreateFactsContent(p, state, vm)(this) } }
            // In create mode the error shows between the facts card and the submit button.
            state.error?.let { item { HintPanel(it, isWarning = true) } }
            item {
                PrimarySealButton(
                    "发起 POC 确认记录（发送邀请）",
                    onClick = PocCreateRecordAction(vm),
                    modifier = Modifier.testTag("a7-poc-create"),
                    enabled = !state.busy,
                )
            }
            item { SecondaryPaperButton("取消", onClick = PocCloseCreateAction(vm)) }
        } else if (rec != null) {
            // The loading and error markers sit above the record, so the last-known record stays
            // visible while it reloads or fails.
            if (state.detailLoading) item { LoadingIndicator(p) }
            state.detailError?.let { item { ErrorBox(it, onRetry = { vm.retryDetail() }) } }
            item { PaperCard(Modifier.fillMaxWidth()) { PocDetailRecordSection(rec, p) } }
            item { PaperCard(Modifier.fillMaxWidth()) { PocDetailRelationSection(p, state, rec) } }
            item { PocTemplateSection(p, rec) }
            item { PocFactsSection(p, rec) }
            item { PocConfirmSection(p, state, rec) }
            item { PaperCard(Modifier.fillMaxWidth()) { PocDetailConfirmationsContent(p, rec, state)(this) } }
            // The completion card appears only for confirmed records and the declined card only
            // for declined ones; other statuses show neither.
            if (rec.status == "confirmed") {
                item { PaperCard(Modifier.fillMaxWidth()) { with(CompletionSectionContent(rec, p)) { Content() } } }
            }
            if (rec.status == "declined") {
                item { PaperCard(Modifier.fillMaxWidth()) { with(DeclinedSectionContent(p, rec, state)) { Content() } } }
            }
            item { PaperCard(Modifier.fillMaxWidth()) { PocDetailContent(p, state, onLogout, this, rec, vm) } }
        } else {
            item { PaperCard(Modifier.fillMaxWidth()) { with(PocListHeaderContent(state, p, onLogout)) { Content() } } }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The keys sent and inbox are what switchScope receives; the chip whose key
                    // equals state.scope is marked selected.
                    listOf("sent" to "我发起的", "inbox" to "待我处理").forEach { (scope, label) ->
                        FilterChip(selected = state.scope == scope, onClick = { vm.switchScope(scope) }, label = { Text(label) })
                    }
                }
            }
            item { PrimarySealButton("发起 POC 确认记录", onClick = PocListOpenCreateAction(vm), modifier = Modifier.testTag("a7-poc-open-create")) }
            // Copied to a local so the non-null check below smart-casts for ErrorBox.
            val loadError = state.loadError
            // Order matters: loading hides any error, and an error hides both the empty box and
            // the items. Rows are keyed by id so each keeps its state when the list reorders.
            when {
                state.loading -> item { LoadingIndicator(p) }
                loadError != null -> item { ErrorBox(loadError, onRetry = PocListLoadAction(vm)) }
                state.items.isEmpty() -> item { EmptyBox("暂无 POC 确认记录") }
                else -> items(state.items, key = { it.id }) { r ->
                    PaperCard(Modifier.fillMaxWidth(), onClick = PocListOpenDetailAction(vm, r)) { PocListItemCardContent(r, p, state) }
                }
            }
        }
        // The disclaimer closes the list in all three modes.
        item { Text(B2bPocCopy.DISCLAIMER, color = p.inkMuted, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Status pill; its colours follow the record status. */
@Composable
internal fun PocStatusPill(label: String, status: String) {
    val p = LocalGarvoLixPalette.current
    // Confirmed is green and declined is red; every other status, pending ones included, is amber.
    val (bg, fg) = when (status) {
        "confirmed" -> p.pineGreenSoft to p.pineGreen
        "declined" -> p.sealRedSoft to p.sealRed
        else -> p.amberSoft to p.amber
    }
    Text(
        label,
        color = fg,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.background(bg, RoundedCornerShape(999.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** One side's acceptance and personal-confirmation state. */
@Composable
internal fun ConfirmStatusRow(label: String, accepted: Boolean, confirmedAt: String?) {
    val p = LocalGarvoLixPalette.current
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
        Text(label, color = p.ink, style = MaterialTheme.typography.bodyMedium)
        // Personal confirmation outranks acceptance: with confirmedAt set, the row reads confirmed
        // with its short time even if accepted is false.
        Text(
            if (confirmedAt != null) "已本人确认 ${shortTime(confirmedAt)}" else if (accepted) "待本人确认" else "待接受邀请",
            color = if (confirmedAt != null) p.pineGreen else p.inkMuted,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Checked in order: a terminal status wins. Otherwise acceptedAt separates waiting for the
 * counterparty from waiting for authorized signers.
 */
internal fun pocStatusLabel(rec: B2bPocRecordView): String = when {
    rec.status == "confirmed" -> "双方已确认"
    rec.status == "declined" -> "已拒绝"
    rec.relationship.acceptedAt == null -> "待对方接受"
    else -> "待授权签署人确认"
}

/**
 * Unknown invitation statuses fall through as their raw value.
 */
internal fun invitationLabel(rec: B2bPocRecordView): String = when (rec.relationship.invitationStatus) {
    "pending_accept" -> "待对方企业接受"
    "accepted" -> "已接受"
    else -> rec.relationship.invitationStatus
}

/** "2026-07-01T10:20:30Z" → "2026-07-01 10:20"; null or blank → null. */
internal fun shortTime(iso: String?): String? = iso?.takeIf { it.isNotBlank() }?.replace('T', ' ')?.take(16)

/** A JSON primitive as text; absent keys and JSON null give null. */
internal fun jsonStr(obj: JsonObject?, key: String): String? = (obj?.get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/**
 * A blank enterprise id counts as none, which makes every side check below fail.
 */
internal fun myEnterpriseId(state: B2bPocState): String? = state.me?.enterprise?.id?.takeIf { it.isNotBlank() }

/** Known company name for an enterprise id, else the id itself. */
internal fun enterpriseLabel(state: B2bPocState, id: String?): String =
    if (id.isNullOrBlank()) "—" else state.knownEnterpriseNames[id] ?: id

/** "initiator" or "counterparty" for our enterprise on this record; null when we are neither. */
internal fun sideOf(state: B2bPocState, rec: B2bPocRecordView): String? {
    // Without our enterprise id there is no side. Initiator is checked before counterparty, so an
    // id that matches both counts as initiator.
    val mine = myEnterpriseId(state) ?: return null
    return when (mine) {
        rec.relationship.initiatorEnterpriseId -> "initiator"
        rec.relationship.counterpartyEnterpriseId -> "counterparty"
        else -> null
    }
}

internal fun sideName(state: B2bPocState, rec: B2bPocRecordView, enterpriseId: String): String {
    // Builds text like 发起方 plus the name plus （我方）. An id that matches neither side gets the
    // generic 企业 label, and the 我方 suffix appears only for our own id.
    val side = when (enterpriseId) {
        rec.relationship.initiatorEnterpriseId -> "发起方"
        rec.relationship.counterpartyEnterpriseId -> "接受方"
        else -> "企业"
    }
    return "$side ${enterpriseLabel(state, enterpriseId)}${if (enterpriseId == myEnterpriseId(state)) "（我方）" else ""}"
}

/**
 * Merges the single myRole with the myRoles list, dropping blanks and duplicates; with no
 * enterprise the set is empty.
 */
internal fun myRoleSet(state: B2bPocState): Set<String> =
    (listOfNotNull(state.me?.enterprise?.myRole) + state.me?.enterprise?.myRoles.orEmpty()).filter { it.isNotBlank() }.toSet()

/**
 * An empty set joins to blank and is shown as —.
 */
internal fun roleText(roles: Set<String>): String = roles.joinToString("/") { EnterpriseCopy.roleLabel(it) }.ifBlank { "—" }

/**
 * Admin alone doesn't count here, so an admin can't confirm or decline; canAccept has no role
 * check.
 */
internal fun isSigner(state: B2bPocState): Boolean = "authorized_signer" in myRoleSet(state)

/** Issuing needs an admin or authorized signer of an enterprise whose certification is usable. */
internal fun canIssue(state: B2bPocState): Boolean =
    state.me?.enterprise?.certificationUsable == true && myRoleSet(state).any { it == "admin" || it == "authorized_signer" }

/**
 * Confirmed and declined are the two end states, and every can* check below refuses them.
 */
internal fun isTerminal(state: B2bPocState, rec: B2bPocRecordView): Boolean = rec.status == "confirmed" || rec.status == "declined"

/**
 * Reads our own side's confirmation time; when we are neither side it gives false.
 */
internal fun myConfirmed(state: B2bPocState, rec: B2bPocRecordView): Boolean = when (sideOf(state, rec)) {
    "initiator" -> rec.initiatorConfirmedAt != null
    "counterparty" -> rec.counterpartyConfirmedAt != null
    else -> false
}

/**
 * Only the counterparty accepts, and only once, before an end state; no role is required.
 */
internal fun canAccept(state: B2bPocState, rec: B2bPocRecordView): Boolean =
    sideOf(state, rec) == "counterparty" && rec.relationship.acceptedAt == null && !isTerminal(state, rec)

/**
 * Confirming needs a signer on either side, an accepted relationship, no earlier confirmation of
 * ours and a non-terminal record. For example, before acceptedAt is set it stays false even for a
 * signer.
 */
internal fun canConfirm(state: B2bPocState, rec: B2bPocRecordView): Boolean =
    isSigner(state) && sideOf(state, rec) != null && rec.relationship.acceptedAt != null && !myConfirmed(state, rec) && !isTerminal(state, rec)

/**
 * Unlike confirming, declining is allowed before acceptance and after our own confirmation, as
 * long as the record isn't terminal.
 */
internal fun canDecline(state: B2bPocState, rec: B2bPocRecordView): Boolean =
    isSigner(state) && sideOf(state, rec) != null && !isTerminal(state, rec)
