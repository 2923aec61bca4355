package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.garvolix.app.Graph
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * 当面确认：对方本人在同一设备上确认，或提出分歧。
 * 本方式不做短信验证，只适合小额、双方都在场；确认只记「本人操作（同一设备）」，不验身份、不核验法律效力。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgreementInPersonConfirmScreen(token: String, onBack: () -> Unit, onDone: () -> Unit) {
    // Keyed per token so each token gets its own ViewModel instead of reusing the one from another
    // token in the same owner.
    val vm: InPersonAgreementViewModel = viewModel(key = "in_person_$token", factory = viewModelFactory {
        initializer { InPersonAgreementViewModel(Graph.agreementRepo, token) }
    })
    val s by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current
    // Kept across recompositions only, so the field folds back once this screen leaves
    // composition.
    var showPhone by remember { mutableStateOf(false) }

    // Runs on first composition and again only when token changes, not on every recomposition.
    LaunchedEffect(token) { vm.load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "信协 · 当面确认",
                        color = p.ink,
                        style = MaterialTheme.typography.titleMedium,
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("返回", color = p.inkSoft) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = p.surface),
            )
        },
        containerColor = p.bg,
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (s.loading) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalArrangement = Arrangement.Center,
                ) { CircularProgressIndicator(color = p.sealRed) }
                // Leaves the Column lambda early, so nothing else, including any error, is drawn
                // while loading.
                return@Column
            }

            val ag = s.preview?.agreement
            // False whenever preview or agreement is null, not only when docKind is something
            // other than "receipt".
            val isReceipt = ag?.docKind == "receipt"

            // Branch order sets precedence: a finished record with evidence wins over
            // guestConfirmed, then used, then declined. If completed is true but evidence is null,
            // the next branch that matches is used instead.
            when {
                s.completed && s.evidence != null -> PaperCard(sealed = true) {
                    InPersonEvidenceCard(
                        dock = isReceipt,
                        p = p,
                        onContinue = onDone,
                        evidence = s.evidence!!,
                    )
                }
                s.guestConfirmed -> PaperCard(sealed = true) {
                    CompletedCard(
                        dock = isReceipt,
                        p = p,
                        onFinish = onDone,
                    )
                }
                s.used -> PaperCard(sealed = true) { UsedCard(p = p, onOpenDetail = onDone) }
                s.declined -> PaperCard(sealed = true) {
                    DeclinedCard(
                        p = p,
                        onOpenDetail = onDone,
                    )
                }
                else -> {
                    // The error is shown above the content without hiding it, and retry reloads
                    // everything.
                    s.error?.let { msg ->
                        ErrorBox(
                            message = msg,
                            onRetry = { vm.load() },
                        )
                    }
                    // With no agreement, only the hint and a back button are shown. Returning here
                    // also lets ag be treated as non-null below.
                    if (ag == null) {
                        HintPanel(
                            "暂时读不到内容；请返回详情页重新生成当面确认。",
                            leadDot = true,
                        )
                        SecondaryPaperButton(
                            "返回",
                            onClick = onBack,
                            Modifier.fillMaxWidth(),
                        )
                        return@Column
                    }

                    Text(
                        "请把手机交给对方本人操作",
                        style = MaterialTheme.typography.headlineSmall,
                        color = p.ink,
                    )
                    Text(
                        "本方式不做短信验证，只适合小额、双方都在场；确认只记本人操作（同一设备），本人操作（同一设备）；身份未验证，法律效力未核验。",
                        style = MaterialTheme.typography.bodySmall,
                        color = p.inkMuted,
                    )

                    PaperCard(sealed = true) {
                        HandoverCardBody(ag = ag, p = p, dock = isReceipt)
                    }

                    // The clause card is left out entirely when there are no clauses.
                    if (ag.clauses.isNotEmpty()) {
                        PaperCard {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                ClausesSection(
                                    dock = isReceipt,
                                    p = p,
                                    clauses = ag.clauses,
                                )
                            }
                        }
                    }

                    PaperCard {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (s.inviteeId == null) {
                                HintPanel(
                                    "暂时读不到对方信息，无法确认。请回详情页重新生成当面确认。",
                                    leadDot = true,
                                )
                            }
                            if (s.phoneNeedsConfirm) {
                                HintPanel("写入文书的号码与通话用号不一致；确认下发前请先在详情对齐通话用号。", leadDot = true)
                                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    if (showPhone) {
                                        InPersonAlignPhoneField(vm = vm, ctaLabel = "对齐通话用号")
                                    } else {
                                        SecondaryPaperButton(
                                            "或：在此改文书号码",
                                            onClick = { showPhone = true; vm.clearError() },
                                            Modifier.fillMaxWidth(),
                                        )
                                    }
                                }
                            }
                            // Confirming needs both a known invitee and aligned phone numbers. The
                            // dispute button below is gated only on busy.
                            PrimaryPillButton(
                                "本人确认",
                                onClick = { vm.guestConfirm() },
                                Modifier.fillMaxWidth(),
                                loading = s.busy,
                                enabled = s.inviteeId != null && !s.phoneNeedsConfirm,
                                palette = p,
                            )
                            SecondaryPaperButton(
                                "双方面对面有分歧，我需要打回协商",
                                onClick = { vm.submitDispute(note = null) },
                                Modifier.fillMaxWidth(),
                                enabled = !s.busy,
                            )
                            if (s.busy) {
                                CaptionText("提交中…", color = p.sealRed)
                            }
                            // The caption is hidden while an error is shown, so the two never
                            // stack.
                            if (s.error == null) {
                                CaptionText(
                                    TrustCopy.IN_PERSON_DISPUTE_CAPTION,
                                    color = p.inkMuted,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
