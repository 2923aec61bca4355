/*
 * Renders the scrollable body of an agreement's detail screen from one snapshot of
 * AgreementDetailUiState. It decides which cards appear from the agreement's space, status,
 * document kind and signing mode, the listening chain's confirmation state, and the list of
 * unconfirmed draft items. AgreementDetailScreenBody holds the screen-level Compose state objects
 * its caller hands in (scroll, search query, toggles, section offsets) and passes them to private
 * card composables, which either write back into that state or call AgreementDetailViewModel. The
 * clause and proof cards record their y offsets into clausesY and proofY so the section directory
 * can jump to them.
 */
package com.garvolix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvolix.app.data.Agreement
import com.garvolix.app.data.AgreementEvidenceResponse
import com.garvolix.app.data.AgreementInvitationInfo
import com.garvolix.app.data.AiClause
import com.garvolix.app.data.ListeningChainView
import com.garvolix.app.data.SettlementEvidence
import com.garvolix.app.data.SettlementKind
import com.garvolix.app.ui.components.CompletedStampBanner
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.components.SignaturePadState
import com.garvolix.app.ui.theme.GarvoLixPalette
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: every mutable value is a Compose state object owned by the caller, so
 * toggles such as readingLarge, showAllClauses and declared outlive a rebuilt body. shownProgress
 * arrives as a fraction and is used directly as a width ratio.
 */
internal class AgreementDetailScreenBody(
    private val detailScroll: ScrollState,
    private val shownProgress: Float,
    private val palette: GarvoLixPalette,
    private val unconfirmedItems: List<String>,
    private val model: AgreementDetailViewModel,
    private val uiState: State<AgreementDetailUiState>,
    private val syncBanner: MutableState<String?>,
    private val agreementId: String,
    private val detailScope: CoroutineScope,
    private val readingLarge: MutableState<Boolean>,
    private val currentSection: String,
    private val clausesY: MutableIntState,
    private val proofY: MutableIntState,
    private val detailQuery: MutableState<String>,
    private val showAllClauses: MutableState<Boolean>,
    private val onStartInPerson: (String) -> Unit,
    private val ctx: Context,
    private val guestPhone: MutableState<String>,
    private val onOpenListeningConfirm: (String) -> Unit,
    private val sigState: SignaturePadState,
    private val declared: MutableState<Boolean>,
    private val showWithdrawConfirm: MutableState<Boolean>,
) {
    /**
     * Copies uiState into locals once per recomposition, so every branch below tests the same
     * snapshot; the proof dialog text and a few busy/link flags still read uiState.value directly.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        val detailUiState by uiState
        val detailState = detailUiState
        val loading = detailState.loading
        val detailError = detailState.error
        val detail = detailState.detail
        val evidence = detailState.evidence
        val listeningChain = detailState.listeningChain
        val concessionTargetClauseId = detailState.concessionTargetClauseId
        val proofJson = detailState.proofJson
        val msg = detailState.msg
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(detailScroll)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // While loading, only the spinner shows; errors, messages and every card are skipped
            // until loading turns false.
            if (loading) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(color = palette.sealRed)
                }
            } else {
                if (detailError != null) {
                    // Retrying re-runs model.load, which feeds a fresh state back through uiState.
                    ErrorBox(detailError, onRetry = { model.load() })
                }
                if (msg != null) HintPanel(msg)

                // 以「未提交」或「听链提交失败」开头的同步提示用警示样式显示
                syncBanner.value?.let { banner ->
                    val warn = banner.startsWith("未提交") || banner.startsWith("听链提交失败")
                    PaperCard(
                        modifier = Modifier.testTag("detail-sync-banner"),
                        emphasis = warn,
                    ) {
                        SyncBannerContent(banner, warn, syncBanner, agreementId, palette)
                    }
                }

                // 阅读字号切换与回到顶部
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("阅读字号", color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        TextButton(
                            onClick = { detailScope.launch { detailScroll.animateScrollTo(0) } },
                        ) { Text(GarvoLixStrings.SCROLL_TO_TOP) }
                        TextButton(
                            onClick = { readingLarge.value = !readingLarge.value },
                            modifier = Modifier.testTag("detail-font-toggle"),
                        ) {
                            Text(
                                if (readingLarge.value) "切到默认阅读字号" else "字号：默认",
                                color = if (readingLarge.value) palette.sealRedStrong else palette.inkMuted,
                                fontWeight = if (readingLarge.value) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
                // 阅读进度条与百分比只在正文可滚动时显示
                if (detailScroll.maxValue > 0) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .background(palette.surface2)
                            .testTag("detail-reading-progress"),
                    ) {
                        Box(Modifier.fillMaxWidth(shownProgress).height(4.dp).background(palette.sealRed))
                    }
                    Text(
                        "阅读进度 ${(shownProgress * 100).toInt()}%",
                        color = palette.inkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // 章节目录
                PaperCard {
                    // The directory receives clausesY and proofY, which hold real offsets only
                    // after the clause and proof cards have been laid out at least once.
                    with(AgreementDetailSectionContent(currentSection, palette, detailScope, detailScroll, clausesY, proofY)) { PaperCardContent() }
                }
                // 正文关键词搜索
                OutlinedTextField(
                    value = detailQuery.value,
                    onValueChange = { v -> detailQuery.value = v },
                    label = { Text(GarvoLixStrings.SEARCH_IN_BODY) },
                    modifier = Modifier.fillMaxWidth().testTag("detail-search"),
                    singleLine = true,
                )
                // Trimming means a query of spaces shows no result card. Matching ignores case;
                // title and reason hits quote the whole field, while an evidence hit only names
                // the term.
                val sq = detailQuery.value.trim()
                if (sq.isNotBlank()) {
                    // 在标题、事由与证明原文中查找命中
                    val ag = detail?.agreement
                    // listOfNotNull drops fields that are absent or do not match, so hits has zero
                    // to three entries. Before detail loads, only the evidence text can match.
                    val hits = listOfNotNull(
                        ag?.title?.takeIf { it.contains(sq, ignoreCase = true) }?.let { "标题：$it" },
                        ag?.reason?.takeIf { it.contains(sq, ignoreCase = true) }?.let { "事由：$it" },
                        evidence?.canonicalText?.takeIf { it.contains(sq, ignoreCase = true) }?.let { "证明原文包含「$sq」" },
                    )
                    PaperCard {
                        if (hits.isEmpty()) {
                            Text("正文中未找到「$sq」", color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        hits.forEach { h ->
                            Text(h, color = palette.inkSoft, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }

                // 听链：有原话记录即视为存在，全部确认后才算就绪
                val listeningRecords = listeningChain?.records
                // Example: records present but allConfirmed false gives hasListeningChain true and
                // listeningChainConfirmed false; empty records with allConfirmed true leaves both
                // false.
                val allWordsConfirmed = (listeningChain?.allConfirmed == true)
                val hasListeningChain = listeningRecords?.isNotEmpty() == true
                val listeningChainConfirmed = hasListeningChain && allWordsConfirmed

                // This warning depends only on unconfirmedItems, so it appears even while detail
                // is still null.
                if (unconfirmedItems.isNotEmpty()) {
                    PaperCard(emphasis = true) {
                        UnconfirmedContent(unconfirmedItems, palette, hasListeningChain, uiState)
                    }
                }

                detail?.let { d ->
                    val a = d.agreement
                    PaperCard(emphasis = true) {
                        // A receipt is flagged so the details card can present it differently from
                        // an ordinary agreement.
                        AgreementDetailsContent(a, palette, a.docKind == "receipt")
                    }

                    // 条款列表，记录其位置供目录跳转
                    if (a.clauses.isNotEmpty()) {
                        // Each layout pass stores the card's y within the scrolling column, which
                        // the directory uses as a scroll target.
                        PaperCard(Modifier.onGloballyPositioned { clausesY.intValue = it.positionInParent().y.toInt() }) {
                            ClauseListContent(a, palette, showAllClauses)
                        }
                    }

                    // 让步/还价：未结束且不是收据时显示
                    val canRespond = a.status !in listOf("completed", "withdrawn", "declined") && a.docKind != "receipt"
                    if (canRespond) {
                        // 无条款时以事由（为空则用标题）作为唯一的「核心约定」条款
                        val negotiable = remember(a.id, a.clauses, a.reason, a.title) {
                            // The remember keys keep the synthesized single clause stable across
                            // recompositions until the id, clauses, reason or title change; a
                            // blank reason falls back to the title.
                            a.clauses.ifEmpty { listOf(AiClause("c1", "核心约定", a.reason.ifBlank { a.title }, "user", false)) }
                        }
                        // 初始选中 concessionTargetClauseId 对应的条款，找不到则选第一条
                        val selectedClauseId = remember(a.id, negotiable) {
                            // negotiable always holds at least one clause, so first() has
                            // something to return. Because the keys are a.id and negotiable, a
                            // later change to concessionTargetClauseId alone does not move the
                            // selection.
                            mutableStateOf(negotiable.firstOrNull { it.id == concessionTargetClauseId }?.id ?: negotiable.first().id)
                        }
                        val viewParty = remember(a.id) { mutableStateOf("initiator") }
                        val demandNote = remember(a.id) { mutableStateOf("") }
                        // Falls back to the first clause if the stored id matches none in the
                        // current list.
                        val active = negotiable.firstOrNull { it.id == selectedClauseId.value } ?: negotiable.first()
                        // Clauses without originalContent show their current content as the
                        // original.
                        val activeOriginal = active.originalContent ?: active.content
                        PaperCard(emphasis = true, modifier = Modifier.testTag("detail-concessions-card")) {
                            ConcessionsPanelContent(palette, model, a, active, activeOriginal, negotiable, selectedClauseId, viewParty, demandNote, uiState)
                        }
                    }

                    // 个人空间的 C2C 服务/租赁/买卖可绑定企业
                    val isPersonalEnterpriseCard = a.space == "personal" && (a.docKind == "c2c_service" || a.docKind == "c2c_lease" || a.docKind == "c2c_sale")
                    val inTerminal = a.status in listOf("completed", "withdrawn", "declined")
                    if (isPersonalEnterpriseCard && !inTerminal) {
                        val enterpriseLocal = remember(a.id) { mutableStateOf("") }
                        // The card is emphasized once a counterparty link exists.
                        PaperCard(emphasis = uiState.value.counterpartyLink != null) {
                            AgreementCounterpartyContent(palette, a, enterpriseLocal, model, uiState)
                        }
                    }

                    // 当面签署入口；金额超过 500000 分时只显示提示
                    if (uiState.value.counterpartyLink == null && a.space == "personal" && a.signingMode == "in_person" && !hasListeningChain && !inTerminal) {
                        if (a.amountCents > 500000L) {
                            PaperCard {
                                AgreementCapWarningContent(palette)
                            }
                        } else if (unconfirmedItems.isEmpty()) {
                            // Only the latest invitation counts, and only when its mode is
                            // in_person; an older in-person invitation behind a remote one is
                            // ignored.
                            val latestInPersonInv = d.latestInvitation?.takeIf { it.mode == "in_person" }
                            PaperCard(emphasis = true) {
                                InPersonInviteContent(palette, latestInPersonInv, model, onStartInPerson, uiState)
                            }
                        }
                    }

                    // 远程签署入口：远程模式且无待确认项，或听链原话已全部确认
                    if (uiState.value.counterpartyLink == null && a.space == "personal" && (a.signingMode == "remote" && unconfirmedItems.isEmpty() || hasListeningChain && listeningChainConfirmed) && a.status !in listOf("completed", "withdrawn")) {
                        val latestRemoteInv = d.latestInvitation?.takeIf { it.mode == "remote" }
                        // 过期时间无法解析时按未过期处理
                        val expired = (latestRemoteInv?.expiresAt)?.let { runCatching { Instant.parse(it).toEpochMilli() < System.currentTimeMillis() }.getOrDefault(false) } == true
                        PaperCard(emphasis = true) {
                            RemoteInviteContent(hasListeningChain, palette, latestRemoteInv, model, expired, uiState, ctx)
                        }
                    }

                    // 非个人空间的邀请入口
                    if (a.space != "personal" && a.status !in listOf("completed", "withdrawn") && unconfirmedItems.isEmpty()) {
                        PaperCard {
                            with(InviteLinkSection(model, d, palette, ctx, guestPhone, uiState)) { invoke() }
                        }
                    }

                    // 企业空间且未完成
                    if (a.space == "enterprise" && a.status != "completed") {
                        PaperCard {
                            with(WorkflowCardContent(model, a, palette, uiState)) { invoke() }
                        }
                    }

                    // Shown while a chain exists but is not yet fully confirmed, explaining why
                    // the remote invitation and the initiator's confirmation are still hidden.
                    if (hasListeningChain && !listeningChainConfirmed && a.status !in listOf("completed", "withdrawn", "declined")) {
                        // hasListeningChain already means listeningChain is non-null here, so the 0 default is not
                        // reached through this branch.
                        val pendingCount = listeningChain?.pendingCount ?: 0
                        HintPanel("DEP-01：还有 $pendingCount 条原话待参与者本人 OTP 确认；全部确认后才会显示「远程 OTP 邀请」和发起人确认入口。当前 draft 不是完成/证明。", true)
                    }

                    // 原话确认入口
                    if (a.space == "personal" && a.status !in listOf("completed", "declined", "withdrawn")) {
                        PaperCard {
                            ListeningChainConfirmContent(palette, hasListeningChain, a, listeningChain, onOpenListeningConfirm, agreementId)
                        }
                    }

                    // 签名板：听链未全部确认或仍有待确认项时不显示
                    if (a.space == "personal" && a.status !in listOf("completed", "declined", "withdrawn", "initiator_confirmed") && (!hasListeningChain || listeningChainConfirmed) && (unconfirmedItems.isEmpty() || listeningChainConfirmed)) {
                        PaperCard {
                            // The content object is built and then invoked with this card's
                            // ColumnScope as its argument.
                            SignaturePadContent(a, palette, sigState, model, uiState, declared, showWithdrawConfirm)(this)
                        }
                    }

                    // The proof card needs both a completed status and loaded evidence.
                    if (a.status == "completed" && evidence != null) {
                        val isReceipt = a.docKind == "receipt"
                        val isSettlementKind = a.docKind == "settlement_confirm"
                        // 结算确认中标题或事由含「押金」视为押金，否则为货款
                        val settlementKind = if (isSettlementKind && (a.title.contains("押金") || a.reason.contains("押金"))) SettlementKind.DEPOSIT else SettlementKind.GOODS
                        // Keyed on a.id, so the expanded canonical text collapses again when
                        // another agreement is shown.
                        val showCanonical = remember(a.id) { mutableStateOf(false) }
                        // Records this card's offset so the directory can jump to the proof.
                        PaperCard(Modifier.onGloballyPositioned { proofY.intValue = it.positionInParent().y.toInt() }, emphasis = true) {
                            CanonicalContent(isReceipt, isSettlementKind, settlementKind, palette, a, showCanonical, model, uiState, evidence)
                        }
                    }

                    // 证明原文弹窗
                    if (proofJson != null) {
                        AlertDialog(
                            onDismissRequest = model::dismissProof,
                            confirmButton = {
                                TextButton({
                                    model.dismissProof()
                                }, modifier = Modifier.semantics { heading() }) { Text(GarvoLixStrings.BACK) }
                            },
                            title = { Text(GarvoLixStrings.PROOF_TEXT, modifier = Modifier.semantics { heading() }) },
                            text = {
                                val pj = uiState.value.proofJson.orEmpty()
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(520.dp),
                                ) {
                                    Text(
                                        pj,
                                        color = palette.inkSoft, style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .verticalScroll(rememberScrollState()),
                                    )
                                }
                            },
                        )
                    }
                    // Leaves room below the last card at the end of the scrolling column.
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * UI labels used more than once or in dialogs, kept private to this file.
 */
private object GarvoLixStrings {
    const val SCROLL_TO_TOP = "回到顶部"
    const val SEARCH_IN_BODY = "搜索正文"
    const val BACK = "返回"
    const val PROOF_TEXT = "证明原文"
}

/** The draft's sync notice, which the user can close. */
@Composable
private fun ColumnScope.SyncBannerContent(
    banner: String,
    warn: Boolean,
    syncBanner: MutableState<String?>,
    agreementId: String,
    palette: GarvoLixPalette,
) {
    // The warn flag computed by the caller picks dark red text for warnings and soft ink
    // otherwise.
    Text(banner, color = if (warn) palette.sealRedDark else palette.inkSoft, style = MaterialTheme.typography.bodySmall)
    // Setting the state to null removes the whole banner card on the next recomposition, because
    // the caller's let block is then skipped.
    TextButton(onClick = { syncBanner.value = null }) { Text("关闭") }
}

/** The draft items that were never confirmed; while any remain, inviting and signing stay hidden. */
@Composable
private fun ColumnScope.UnconfirmedContent(
    unconfirmedItems: List<String>,
    palette: GarvoLixPalette,
    hasListeningChain: Boolean,
    uiState: State<AgreementDetailUiState>,
) {
    // The count comes straight from the list size, so it always matches the bullets listed below.
    Text(
        "${unconfirmedItems.size} 项修改尚未经过协议双方确认。确认前不会增加已确认轮次。",
        color = palette.sealRedDark,
        style = MaterialTheme.typography.bodySmall,
    )
    unconfirmedItems.forEach { Text("· $it", color = palette.inkSoft, style = MaterialTheme.typography.bodySmall) }
}

/** The clauses, the first three unless the reader asked for all of them. */
@Composable
private fun ColumnScope.ClauseListContent(a: Agreement, palette: GarvoLixPalette, showAllClauses: MutableState<Boolean>) {
    // When collapsed, a copy of the agreement with only its first three clauses is rendered; the
    // original agreement is left unchanged.
    AgreementClausesContent(a.docKind == "receipt", palette, if (showAllClauses.value) a else a.copy(clauses = a.clauses.take(3)))
    // Example: five clauses show three plus the toggle; with three or fewer clauses, no toggle
    // appears.
    if (a.clauses.size > 3) {
        TextButton(onClick = { showAllClauses.value = !showAllClauses.value }) {
            Text(if (showAllClauses.value) "收起详细条款" else "查看详细条款")
        }
    }
}

/**
 * Starts in-person confirmation on this phone. The new token comes back through
 * pendingInPersonToken; an unused one from before can be reopened directly.
 */
@Composable
private fun ColumnScope.InPersonInviteContent(
    palette: GarvoLixPalette,
    inv: AgreementInvitationInfo?,
    model: AgreementDetailViewModel,
    onStartInPerson: (String) -> Unit,
    uiState: State<AgreementDetailUiState>,
) {
    Text("当面确认（同一部手机）", color = palette.ink, style = MaterialTheme.typography.titleMedium)
    Text("本人操作（同一设备）；身份未验证，法律效力未核验。", color = palette.inkMuted, style = MaterialTheme.typography.labelSmall)
    // Captured in a local so the resume lambda keeps a non-null token.
    val token = inv?.token
    // Order matters: a used invitation wins over a declined one, and the resume button appears
    // only when neither has happened. For example, a declined invitation that still has a token
    // shows the decline reason and no resume button.
    when {
        inv?.usedAt != null -> Text("对方已在本机完成本人确认。", color = palette.pineGreen, style = MaterialTheme.typography.bodyMedium)
        inv?.declinedAt != null -> Text("对方已打回协商：${inv.declineReason ?: "未说明原因"}", color = palette.sealRed, style = MaterialTheme.typography.bodyMedium)
        token != null -> SecondaryPaperButton("继续当面确认", onClick = { onStartInPerson(token) }, modifier = Modifier.testTag("in-person-resume"))
    }
    // Once the guest has confirmed, what is left is the initiator's own signature below.
    if (inv?.usedAt == null) {
        // Still offered after a decline so a new invitation can be made, and disabled while
        // inPersonBusy so repeated taps cannot start overlapping requests.
        PrimarySealButton(
            if (uiState.value.inPersonBusy) "生成中…" else "开始当面确认（把手机交给对方本人）",
            onClick = CreateInPersonInviteAction(model),
            modifier = Modifier.testTag("in-person-start"),
            enabled = !uiState.value.inPersonBusy,
        )
    }
}

/** Progress of the participants' own confirmations and the way to the listening-confirm screen. */
@Composable
private fun ColumnScope.ListeningChainConfirmContent(
    palette: GarvoLixPalette,
    hasListeningChain: Boolean,
    a: Agreement,
    listeningChain: ListeningChainView?,
    onOpenListeningConfirm: (String) -> Unit,
    agreementId: String,
) {
    Text("逐人原话确认（DEP-01）", color = palette.ink, style = MaterialTheme.typography.titleMedium)
    // The explicit null check lets the compiler smart-cast listeningChain for the reads below.
    if (hasListeningChain && listeningChain != null) {
        Text(
            if (listeningChain.allConfirmed) "全部原话已由参与者本人确认。" else "还有 ${listeningChain.pendingCount} 条原话待参与者本人 OTP 确认。",
            color = if (listeningChain.allConfirmed) palette.pineGreen else palette.sealRedDark,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The entry to the confirmation screen is always present here, whether or not a chain exists
    // yet.
    SecondaryPaperButton(
        "当面轮流确认（参与者本人 OTP）",
        onClick = { onOpenListeningConfirm(agreementId) },
        modifier = Modifier.testTag("detail-open-listening"),
    )
}

/** The completed agreement's proof: the stamp, the canonical text and the read-only proof JSON. */
@Composable
private fun ColumnScope.CanonicalContent(
    isReceipt: Boolean,
    isSettlementKind: Boolean,
    settlementKind: SettlementKind,
    palette: GarvoLixPalette,
    a: Agreement,
    showCanonical: MutableState<Boolean>,
    model: AgreementDetailViewModel,
    uiState: State<AgreementDetailUiState>,
    evidence: AgreementEvidenceResponse,
) {
    CompletedStampBanner(
        title = when {
            // Settlement titles come from SettlementEvidence, keyed by the deposit-or-goods kind
            // the caller derived.
            isSettlementKind -> SettlementEvidence.completionTitle(settlementKind)
            isReceipt -> "收条已确认（双方已确认（记录））"
            else -> "协议已完成（双方已确认（记录））"
        },
        subtitle = "evidence sha256：${evidence.sha256}",
    )
    if (isSettlementKind) {
        // Only settlement confirmations add SettlementEvidence's notes for their kind.
        SettlementEvidence.completionNotes(settlementKind).forEach {
            Text(it, color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
    TextButton(onClick = { showCanonical.value = !showCanonical.value }) {
        Text(if (showCanonical.value) "收起证明原文" else "展开证明原文")
    }
    if (showCanonical.value) {
        // SelectionContainer lets the reader select and copy the canonical text.
        SelectionContainer { Text(evidence.canonicalText, color = palette.inkSoft, style = MaterialTheme.typography.bodySmall) }
    }
    // Disabled while proofBusy. The body's dialog opens once uiState carries proofJson, and any
    // failure is read from proofError just below.
    SecondaryPaperButton(
        if (uiState.value.proofBusy) "读取证明中…" else "查看证明 JSON（只读）",
        onClick = model::loadProof,
        modifier = Modifier.testTag("detail-view-proof"),
        enabled = !uiState.value.proofBusy,
    )
    uiState.value.proofError?.let { Text(it, color = palette.sealRed, style = MaterialTheme.typography.bodySmall) }
}
