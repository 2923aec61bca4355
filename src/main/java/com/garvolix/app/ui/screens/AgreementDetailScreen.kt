/*
 * Shows the detail view of one agreement. A view model keyed by agreementId supplies state, which
 * is collected in a lifecycle-aware way. Local UI state (signature pad, declaration flag,
 * large-reading toggle, search query, scroll offsets, dialog flag) is held here and handed, with
 * the view model, to AgreementDetailScreenBody inside a Scaffold whose top bar shows the title and
 * the current section. Data is loaded on first composition and refreshed on every resume, and a
 * pending in-person token is passed on to navigation. The withdraw dialog calls vm.withdraw, and
 * ConcessionTagBlock renders a tag label above its text.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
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
import kotlin.math.max

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgreementDetailScreen(
    agreementId: String,
    onBack: () -> Unit,
    onStartInPerson: (String) -> Unit = {},
    onOpenListeningConfirm: (String) -> Unit = {},
) {
    // Keying by agreementId gives each agreement its own view model in the same store owner, and
    // the factory runs only when none exists yet for that key.
    val vm: AgreementDetailViewModel = viewModel(
        key = agreementId,
        factory = viewModelFactory {
            initializer { AgreementDetailViewModel(Graph.agreementRepo, agreementId) }
        },
    )
    // The State object is kept as well as the delegated value so that the body receives the State
    // itself rather than a snapshot.
    val uiState = vm.state.collectAsStateWithLifecycle()
    val state by uiState
    val p = LocalGarvoLixPalette.current
    val ctx = LocalContext.current
    val sigState = rememberSignaturePadState()
    val declared = remember { mutableStateOf(false) }
    val readingLarge = remember { mutableStateOf(false) }
    val detailQuery = remember { mutableStateOf("") }
    val showAllClauses = remember { mutableStateOf(false) }
    val detailScroll = rememberScrollState()
    val detailScope = rememberCoroutineScope()
    val proofY = remember { mutableIntStateOf(0) }
    val clausesY = remember { mutableIntStateOf(0) }
    // High-water mark of the scroll fraction reached so far.
    var seenProgress by remember { mutableStateOf(0f) }
    // For example, a value of 300 with a maxValue of 1200 gives 0.25; when the content cannot
    // scroll (maxValue 0) the result is 0, which avoids dividing by zero.
    val rawProgress =
        if (detailScroll.maxValue > 0) (detailScroll.value.toFloat() / detailScroll.maxValue).coerceIn(0f, 1f) else 0f
    // Progress never moves backwards once a part of the agreement has been seen.
    val shownProgress = max(rawProgress, seenProgress)
    // SideEffect runs after each successful composition, so the mark is written outside
    // composition, and only when it grew, which limits extra recompositions.
    SideEffect {
        if (shownProgress > seenProgress) seenProgress = shownProgress
    }
    val guestPhone = remember { mutableStateOf("") }
    val showWithdrawConfirm = remember { mutableStateOf(false) }
    val detail = state.detail
    // Recomputed whenever the detail object or agreementId changes, so a reload queries the
    // blocked items again.
    val unconfirmedItems = remember(detail, agreementId) {
        Graph.draftGateStore.blockedItems(agreementId)
    }
    // rememberSaveable restores the value after recreation without rerunning the initializer, so
    // the store is asked once per agreementId.
    val syncBanner = rememberSaveable(agreementId) {
        mutableStateOf(Graph.draftGateStore.consumeSyncBanner(agreementId))
    }
    LaunchedEffect(agreementId) { vm.load() }
    // Keyed on the token, a null token returns early; a non-null one is consumed in the view model
    // before onStartInPerson receives it.
    LaunchedEffect(state.pendingInPersonToken) {
        val t = state.pendingInPersonToken ?: return@LaunchedEffect
        vm.consumePendingInPersonToken()
        onStartInPerson(t)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Adding the observer replays events up to the current state, so ON_RESUME also arrives on
    // first display and refresh can run alongside load. Removing it on dispose detaches it from
    // the old owner.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    // With a maxValue of 1000, offsets from 900 get the proof label, offsets from 350 to 899 get
    // the clauses label, and lower offsets or non-scrollable content get the overview label.
    val currentSection =
        when {
            detailScroll.maxValue <= 0 -> "概览"
            detailScroll.value >= detailScroll.maxValue * 0.9f -> "证明"
            detailScroll.value >= detailScroll.maxValue * 0.35f -> "条款"
            else -> "概览"
        }
    val baseDensity = LocalDensity.current
    // Pixel density is kept; in large-reading mode the font scale becomes max(system, 1.22), so a
    // system scale of 1.3 stays 1.3. Otherwise the scale is unchanged.
    CompositionLocalProvider(
        LocalDensity provides Density(baseDensity.density, maxOf(baseDensity.fontScale, if (readingLarge.value) 1.22f else baseDensity.fontScale)),
    ) {
        Scaffold(
            containerColor = p.bg,
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            Text(
                                state.detail?.agreement?.title ?: "协议详情",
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
            AgreementDetailScreenBody(detailScroll, shownProgress, p, unconfirmedItems, vm, uiState, syncBanner, agreementId, detailScope, readingLarge, currentSection, clausesY, proofY, detailQuery, showAllClauses, onStartInPerson, ctx, guestPhone, onOpenListeningConfirm, sigState, declared, showWithdrawConfirm)(pad)
        }
    }
    // The dialog sits outside the CompositionLocalProvider, so it uses the base density, not the
    // enlarged font scale.
    if (showWithdrawConfirm.value) {
        // Confirming closes the dialog and then calls vm.withdraw; dismissing or tapping outside
        // only closes it.
        AlertDialog(
            onDismissRequest = { showWithdrawConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showWithdrawConfirm.value = false
                    vm.withdraw()
                }) { Text("撤回协议") }
            },
            dismissButton = { TextButton(onClick = { showWithdrawConfirm.value = false }) { Text("取消") } },
            title = { Text("撤回此协议？") },
            text = { Text("可用草稿内容可能保留，撤回后由对方确认前不会增加已确认轮次。协议内线上补漏不会因手机号验证而停止。") },
        )
    }
}

/**
 * Lays out a full-width, start-aligned column with a 2dp gap: a semibold tag in the palette's dark
 * seal red above body text in the soft ink colour.
 */
@Composable
internal fun ConcessionTagBlock(tag: String, content: String) {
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
