package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.ui.components.rememberSignaturePadState
import com.garvolix.app.ui.theme.LocalGarvoLixPalette
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Shown under proofs whose entry method is face_photo or id_document.
 */
private const val IN_PERSON_DISCLAIMER = "本人操作（同一设备）；身份未验证，法律效力未核验。"
/**
 * Shown under proofs whose entry method or sign kind is SMS-based.
 */
private const val REMOTE_DISCLAIMER = "远程确认：对方已通过手机号验证并在 H5 本人确认；手机号验证不代表实名或身份真实性，法律效力未核验。"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgreementDetailScreen(
    agreementId: String,
    onBack: () -> Unit,
    onStartInPerson: (String) -> Unit = {},
    onOpenListeningConfirm: (String) -> Unit = {},
) {
    // Keyed on agreementId, so each agreement gets its own ViewModel under the same owner instead
    // of reusing the first one created.
    val vm: AgreementDetailViewModel = viewModel(
        key = agreementId,
        factory = viewModelFactory {
            initializer { AgreementDetailViewModel(Graph.agreementRepo, agreementId) }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current
    val ctx = LocalContext.current
    val sigState = rememberSignaturePadState()
    // Plain remember, so after the screen is recreated the declaration tick is cleared and must be
    // given again.
    var declared by remember { mutableStateOf(false) }
    var readingLarge by remember { mutableStateOf(false) }
    var detailQuery by remember { mutableStateOf("") }
    var showAllClauses by remember { mutableStateOf(false) }
    val detailScroll = rememberScrollState()
    val detailScope = rememberCoroutineScope()
    var proofY by remember { mutableIntStateOf(0) }
    var clausesY by remember { mutableIntStateOf(0) }
    var seenProgress by remember { mutableStateOf(0f) }
    // When the content fits on screen, maxValue is 0, and this guard yields 0 instead of dividing
    // by zero. Example: value 300 of maxValue 1200 gives 0.25.
    val rawProgress =
        if (detailScroll.maxValue > 0) (detailScroll.value.toFloat() / detailScroll.maxValue).coerceIn(0f, 1f) else 0f
    // Progress never moves backwards once a part of the agreement has been seen.
    val shownProgress = max(rawProgress, seenProgress)
    // Written after composition and only when the value grows, so the write cannot cause an
    // endless recomposition. The state it updates is what makes the bar hold its highest value.
    SideEffect {
        if (shownProgress > seenProgress) seenProgress = shownProgress
    }
    var guestPhone by remember { mutableStateOf("") }
    var showWithdrawConfirm by remember { mutableStateOf(false) }
    val detail = state.detail
    // Re-read whenever the detail object changes, so a reload or resume refresh also updates the
    // draft warning.
    val unconfirmedItems = remember(detail, agreementId) {
        Graph.draftGateStore.blockedItems(agreementId)
    }
    // Saved per agreementId, so consumeSyncBanner is not called again for the same agreement when
    // the screen is recreated. Closing the banner stores null, and that also survives recreation.
    var syncBanner by rememberSaveable(agreementId) {
        mutableStateOf(Graph.draftGateStore.consumeSyncBanner(agreementId))
    }
    LaunchedEffect(agreementId) { vm.load() }
    // Keyed on the token, so each new token starts this again. The token is consumed before
    // navigating, so returning to this screen does not open in-person signing a second time.
    LaunchedEffect(state.pendingInPersonToken) {
        val t = state.pendingInPersonToken ?: return@LaunchedEffect
        vm.consumePendingInPersonToken()
        onStartInPerson(t)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // A newly added observer is brought up to the current state, so ON_RESUME also fires on first
    // display. Both load() and refresh() therefore run on first entry, and refresh() runs again on
    // every return to the foreground.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    // Sections are chosen by scroll fraction, not by measured card positions. With maxValue 1000,
    // a value of 900 or more shows 证明, 350 to 899 shows 条款, and anything lower shows 概览.
    val currentSection =
        when {
            detailScroll.maxValue <= 0 -> "概览"
            detailScroll.value >= detailScroll.maxValue * 0.9f -> "证明"
            detailScroll.value >= detailScroll.maxValue * 0.35f -> "条款"
            else -> "概览"
        }
    val baseDensity = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(baseDensity.density, maxOf(baseDensity.fontScale, if (readingLarge) 1.22f else baseDensity.fontScale)),
    ) {
        Scaffold(
            containerColor = p.bg,
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            Text(
                                state.detail?.title ?: "协议详情",
                                style = MaterialTheme.typography.titleMedium,
                                color = p.inkSoft,
                            )
                            Text(currentSection, style = MaterialTheme.typography.labelSmall, color = p.paperTaupe)
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = "返回列表" }) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                )
            },
        ) { pad ->
            Box(modifier = Modifier.fillMaxSize().padding(pad)) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(detailScroll)
                        .padding(16.dp),
                ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = { readingLarge = !readingLarge },
                        modifier = Modifier.semantics {
                            role = Role.Button
                            selected = readingLarge
                            contentDescription = if (readingLarge) "切换为标准字号" else "切换为大字号阅读"
                        },
                    ) {
                        Icon(Icons.Filled.FormatSize, contentDescription = null)
                    }
                    IconButton(
                        onClick = {
                            detailScope.launch { detailScroll.animateScrollTo((detailScroll.maxValue / 3).coerceAtLeast(1)) }
                        },
                        modifier = Modifier.semantics { contentDescription = "跳到协议正文" },
                    ) { Icon(Icons.Filled.Article, contentDescription = null) }
                    IconButton(
                        onClick = {
                            detailScope.launch { detailScroll.animateScrollTo((proofY - 120).coerceAtLeast(0)) }
                        },
                        modifier = Modifier.semantics { contentDescription = "查看确认状态" },
                    ) { Icon(Icons.Filled.Person, contentDescription = null) }
                }
                LinearProgressIndicator(
                    progress = { shownProgress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = p.seal,
                    trackColor = p.paperLine,
                )
                Spacer(Modifier.height(8.dp))
                // The loading text only replaces the page when no detail has arrived yet. A
                // refresh while detail is already held keeps the content on screen.
                when {
                    state.isLoading && state.detail == null -> {
                        Text("加载中...", style = MaterialTheme.typography.bodyLarge)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "正在加载协议详情，请稍候。",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                    }
                    // Reached when loading has finished without a detail. The stored error is
                    // shown if there is one, otherwise a generic message.
                    state.detail == null -> {
                        Text(state.error ?: "协议详情不存在或已关闭", style = MaterialTheme.typography.bodyLarge)
                        Spacer(Modifier.height(8.dp))
                        GarvoLixOutlinedButton(onClick = { vm.load(false) }) { Text("重试") }
                        Spacer(Modifier.height(8.dp))
                        GarvoLixTextButton(onBack) { Text("返回协议列表") }
                    }
                    else -> {
                        // Non-null here because the branch above already handles a null detail.
                        val d = state.detail!!

                        val doc = state.document
                        if (syncBanner != null) {
                            Surface(
                                color = MaterialTheme.colorScheme.surfaceVariant,
                                tonalElevation = 2.dp,
                                shape = MaterialTheme.shapes.medium,
                                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(
                                        syncBanner!!,
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                                    )
                                    GarvoLixTextButton(
                                        onClick = { syncBanner = null },
                                        modifier = Modifier.semantics { contentDescription = "关闭同步提示" },
                                    ) {
                                        Text("关闭")
                                    }
                                }
                            }
                        }
                        if (unconfirmedItems.isNotEmpty()) {
                            Surface(
                                color = MaterialTheme.colorScheme.errorContainer,
                                tonalElevation = 2.dp,
                                shape = MaterialTheme.shapes.medium,
                                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(
                                        "${unconfirmedItems.size} 项修改尚未经过协议双方确认。确认前不会增加已确认轮次。",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    GarvoLixOutlinedButton(
                                        onClick = {},
                                    ) {
                                        Text("去处理草稿")
                                    }
                                }
                            }
                        }
                        Text(
                            "最终协议",
                            style = MaterialTheme.typography.labelLarge,
                            color = p.sealRedDark,
                            modifier = Modifier.semantics { heading() },
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(d.title, style = if (readingLarge) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.headlineMedium)
                        Spacer(Modifier.height(6.dp))
                        Text(d.workerName ?: "对方", color = p.inkFaded, style = if (readingLarge) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(4.dp))
                        Text(GarvoLixHint.copy(detailPurpose(d.status)), color = p.paperTaupe, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(12.dp))
                        DetailKeyFacts(detail = d, doc = doc, fontScale = if (readingLarge) 1.22f else 1f)
                        if (doc != null) {
                            OutlinedTextField(
                                value = detailQuery,
                                onValueChange = { detailQuery = it },
                                label = { Text("搜索协议内容") },
                                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "搜索协议正文、证明或条款" },
                                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                                singleLine = true,
                                shape = RoundedCornerShape(8.dp),
                            )
                            Spacer(Modifier.height(8.dp))
                        // Both hit flags are false for a blank query, so no banner shows until the
                        // user types. Fields are joined with a newline before matching.
                        val searchedAgreement = detailQuery.isNotBlank() && remember(detailQuery, d, doc) {
                            listOf(d.title, d.workerName.orEmpty(), doc.declarations, doc.material).joinToString("\n").contains(detailQuery, ignoreCase = true)
                        }
                        val proofSearched = detailQuery.isNotBlank() && remember(detailQuery, doc, d) {
                            listOf(doc.proof, doc.commitment, d.finalConcessionTag.orEmpty(), d.finalConcessionContent.orEmpty()).joinToString("\n").contains(detailQuery, ignoreCase = true)
                        }
                            // The banner text depends on which group matched: body only, proof
                            // only, or both.
                            if (searchedAgreement || proofSearched) {
                                Surface(color = p.paperWarm, shape = RoundedCornerShape(8.dp)) {
                                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                                        Text(
                                            if (searchedAgreement && proofSearched) "命中正文和签署证明" else if (searchedAgreement) "命中协议正文" else "命中签署证明",
                                            style = MaterialTheme.typography.labelMedium,
                                            color = p.sealRedDark,
                                        )
                                    }
                                }
                                Spacer(Modifier.height(12.dp))
                            }

                            GarvolixCategoryCard(
                                categoryId = CategoryId.SIGNED_MUTUAL,
                                title = "协议正文",
                                modifier = Modifier.semantics(mergeDescendants = true) {},
                            ) {
                                Text(
                                    "已签署",
                                    style = MaterialTheme.typography.labelLarge,
                                    color = p.sealRedDark,
                                    modifier = Modifier.semantics { heading() },
                                )
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    doc.declarations,
                                    style = if (readingLarge) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
                                )
                                Spacer(Modifier.height(12.dp))
                                Text(
                                    "内场讨论",
                                    style = MaterialTheme.typography.labelLarge,
                                    color = p.sealRedDark,
                                    modifier = Modifier.semantics { heading() },
                                )
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    doc.material,
                                    style = if (readingLarge) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
                                )
                            }

                            Spacer(Modifier.height(12.dp))
                            GarvolixCategoryCard(
                                categoryId = CategoryId.DEFERRED,
                                title = "签名证明",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .onGloballyPositioned { proofY = it.positionInRoot().y.toInt() },
                            ) {
                                // Unknown method and sign-kind codes fall through and are shown as
                                // the raw code.
                                CompactPairs(
                                    listOf(
                                        "入场识别" to when (doc.entryProof.method) {
                                            "face_photo" -> "人脸照片"
                                            "sms_otp" -> "手机号验证码"
                                            "id_document" -> "身份证照片"
                                            else -> doc.entryProof.method
                                        },
                                        "签名方式" to when (doc.entryProof.signKind) {
                                            "hand_drawn" -> "手写笔迹"
                                            "sms_remote" -> "远程验证码"
                                            "auto_jwt" -> "系统确认"
                                            else -> doc.entryProof.signKind
                                        },
                                        "验证码" to GarvoLixHint.copy(if (doc.entryProof.smsCodeUsed) "已使用" else "未使用"),
                                        "已验证举证" to (doc.entryProof.identityLabels.ifEmpty { listOf("—") }).joinToString("、"),
                                        "签署时间" to formatDetailTime(doc.signedAt),
                                        "备案编号" to GarvoLixHint.copy(doc.messageNo.ifBlank { "—" }),
                                    ),
                                    readingLarge,
                                )
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    detailAssuranceTitle(doc.entryProof.assuranceLevel),
                                    style = MaterialTheme.typography.labelLarge,
                                    color = p.sealRedDark,
                                    modifier = Modifier.semantics { heading() },
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    GarvoLixHint.copy(detailAssuranceHint(doc.entryProof.signKind, doc.entryProof.assuranceLevel)),
                                    style = if (readingLarge) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                                    color = p.paperTaupe,
                                )
                                // Shown when either the entry method or the sign kind is
                                // SMS-based.
                                if (doc.entryProof.method == "sms_otp" || doc.entryProof.signKind == "sms_remote") {
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        REMOTE_DISCLAIMER,
                                        style = if (readingLarge) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                                        color = p.inkSoft,
                                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                                    )
                                }
                                // Independent of the SMS check above. A face_photo entry signed
                                // with sms_remote shows both disclaimers.
                                if (doc.entryProof.method == "face_photo" || doc.entryProof.method == "id_document") {
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        GarvoLixHint.copy(IN_PERSON_DISCLAIMER),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = p.inkSoft,
                                    )
                                }
                            }

                            Spacer(Modifier.height(16.dp))
                            Text(
                                "最终条款",
                                style = MaterialTheme.typography.labelLarge,
                                color = p.sealRedDark,
                                modifier = Modifier
                                    .semantics { heading() }
                                    .onGloballyPositioned { clausesY = it.positionInRoot().y.toInt() },
                            )
                            Spacer(Modifier.height(4.dp))
                            CompactPairs(
                                listOf(
                                    "对方条件" to doc.workerCondition,
                                    "你的出价" to doc.clientPriceOffer,
                                    "最终价格" to (doc.finalPrice ?: "—"),
                                ),
                                readingLarge,
                            )
                            Spacer(Modifier.height(6.dp))
                            val quotedDetailClauses = listOf(
                                "质保" to (d.warranty ?: "—"),
                                "财务" to (d.financial ?: "—"),
                                "补充" to (d.customSupplement ?: "—"),
                                "工程" to (d.engineeringPlan ?: "—"),
                                "说明" to (d.paymentExplanation ?: "—"),
                            )
                            // Collapsed view keeps the first three: 质保, 财务, 补充.
                            val shownQuotedClauses = if (showAllClauses) quotedDetailClauses else quotedDetailClauses.take(3)
                            Text(
                                "关键条款",
                                style = MaterialTheme.typography.labelMedium,
                                color = p.inkFaded,
                                modifier = Modifier.semantics { heading() },
                            )
                            // An empty query matches every clause, because contains("") is true.
                            // The search runs only over the clauses currently shown, so while
                            // collapsed a match in 工程 or 说明 yields the "未找到相关条款" placeholder row.
                            CompactPairs(
                                shownQuotedClauses
                                    .filter { it.second.contains(detailQuery, ignoreCase = true) }
                                    .ifEmpty { listOf("搜索" to "未找到相关条款") },
                                readingLarge,
                            )
                            GarvoLixTextButton(onClick = { showAllClauses = !showAllClauses }) {
                                Text(if (showAllClauses) "收起详细条款" else "查看详细条款")
                            }
                            // The surface exists whenever a tag is present. Its content is shown
                            // only when the query is empty or matches the tag or the content.
                            if ((d.finalConcessionTag ?: "").isNotBlank()) {
                                Spacer(Modifier.height(8.dp))
                                Surface(
                                    color = p.paperWarm,
                                    shape = RoundedCornerShape(8.dp),
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    // An empty detailQuery matches here as well, so the block
                                    // shows when no search is active.
                                    if ((d.finalConcessionContent ?: "").contains(detailQuery, ignoreCase = true) || (d.finalConcessionTag ?: "").contains(detailQuery, ignoreCase = true)) {
                                        Column(Modifier.fillMaxWidth().padding(10.dp)) {
                                            ConcessionTagBlock(d.finalConcessionTag ?: "", d.finalConcessionContent ?: "—")
                                        }
                                    }
                                }
                            }

                            if (d.workerVipSlot != null) {
                                Spacer(Modifier.height(8.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("抗压防护：", color = p.inkFaded, style = MaterialTheme.typography.labelLarge)
                                    VipStamp(slot = d.workerVipSlot)
                                }
                                // Checked for blank first, so the !! below only runs on a non-null
                                // value.
                                if ((doc.vipTerms ?: "").isNotBlank()) {
                                    Spacer(Modifier.height(4.dp))
                                    Text(doc.vipTerms!!, color = p.inkFaded, style = MaterialTheme.typography.bodySmall)
                                }
                            }

                            Spacer(Modifier.height(16.dp))
                            Text("时间线", style = MaterialTheme.typography.titleMedium, color = p.inkSoft)
                            GarvolixCategoryCard(categoryId = CategoryId.WIP) {
                            listOf(
                                "最终确认" to d.lastFinalConfirmAt,
                                "申请确认" to d.confirmRequestedAt,
                                "发送时间" to detail?.messageSentAt,
                                "双方签署" to d.signedAt,
                            ).forEach { (label, value) ->
                                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                                    Text(label, color = p.inkFaded, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(104.dp))
                                    Text(formatDetailTime(value), color = p.inkSoft, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                                }
                            }
                            }

                            Spacer(Modifier.weight(1f))
                            ConfirmBar(
                                status = d.status,
                                isBusy = state.isBusy,
                                hasSignature = sigState.isNotEmpty,
                                hasDeclared = declared,
                                sms = Pair(state.detail?.smsCode, state.detail?.smsExpiresAt),
                                workerPhoneMask = doc.workerPhoneMask,
                                error = state.error,
                                onStartInPerson = { onStartInPerson(agreementId) },
                                onListeningWorker = { onOpenListeningConfirm(agreementId) },
                                pendingPresence = d.pendingPresenceReason != null,
                                phoneNumber = guestPhone,
                                onPhoneNumberChange = { guestPhone = it },
                                onCancelPending = vm::cancelPendingPresence,
                                signatureBox = {
                                    SignatureBox(
                                        state = sigState,
                                        disabled = d.status !in setOf("HANDSHAKING", "CONFIRM_REQUESTED", "LAST_FINAL_CONFIRM"),
                                        onEmpty = {},
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                },
                                declared = declared,
                                onDeclaredChange = { declared = it },
                                onSign = { code ->
                                    Graph.agreementMapper.signBytesFromStrokes(sigState.strokes)?.let { bytes ->
                                        vm.sign(bytes, code)
                                    }
                                },
                                onWithdraw = { showWithdrawConfirm = true },
                                onSkipAssurance = vm::skipAssurancePrompt,
                                onRestartRecovery = vm::restartRecovery,
                                onSignAfterRemote = {
                                    val bytes = Graph.agreementMapper.signBytesFromStrokes(sigState.strokes) ?: return@ConfirmBar
                                    vm.sign(bytes, null, assuranceOffered = true)
                                },
                            )
                        }
                    }
                    }
                }
            }
        }
    }
    // Placed outside the CompositionLocalProvider, so the dialog uses the base density and is not
    // enlarged by large reading mode.
    if (showWithdrawConfirm) {
        AlertDialog(
            onDismissRequest = { showWithdrawConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showWithdrawConfirm = false
                    vm.withdraw()
                }) { Text("撤回协议") }
            },
            dismissButton = { TextButton(onClick = { showWithdrawConfirm = false }) { Text("取消") } },
            title = { Text("撤回此协议？") },
            text = { Text("可用草稿内容可能保留，撤回后由对方确认前不会增加已确认轮次。协议内线上补漏不会因手机号验证而停止。") },
        )
    }
}

/**
 * Draws a concession tag above its content. The caller passes "—" for missing content and an empty
 * tag for a missing tag.
 */
@Composable
private fun ConcessionTagBlock(tag: String, content: String) {
    val p = LocalGarvoLixPalette.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            tag,
            color = p.sealRedDark,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
        )
        Text(content, color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
    }
}
