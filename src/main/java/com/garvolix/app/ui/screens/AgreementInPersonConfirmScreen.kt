/*
 * Renders the in-person confirmation screen, where the counterparty uses the same device to either
 * confirm an agreement or send it back for renegotiation. The screen composable gets a ViewModel
 * bound to the token, loads it whenever the token changes, and draws everything from the
 * ViewModel's collected state. A when-block shows exactly one outcome card (evidence issued, guest
 * confirmed, already used, or declined). Only when none of those applies does it show the live
 * form, with details, clauses, the guest section and the dispute button. Each private card at the
 * end has a single button that leaves through the onDone callback.
 */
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.garvolix.app.Graph
import com.garvolix.app.data.EvidenceInfo
import com.garvolix.app.ui.components.CompletedStampBanner
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * 当面确认：对方本人在同一设备上确认，或提出分歧。
 * 本方式不做短信验证，只适合小额、双方都在场；确认只记「本人操作（同一设备）」，不验身份、不核验法律效力。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgreementInPersonConfirmScreen(token: String, onBack: () -> Unit, onDone: () -> Unit) {
    // The key includes the token, so each token gets its own ViewModel in the store. A different
    // token never inherits the previous one's state. The factory builds the ViewModel from
    // Graph.agreementRepo and the token.
    val vm: InPersonAgreementViewModel = viewModel(key = "in_person_$token", factory = viewModelFactory {
        initializer { InPersonAgreementViewModel(Graph.agreementRepo, token) }
    })
    // The State object is kept as well as the delegated value s, because the guest section
    // receives the State itself rather than a snapshot.
    val sState = vm.state.collectAsStateWithLifecycle()
    val s by sState
    val p = LocalGarvoLixPalette.current
    // Remembered so it survives recomposition. In this file it is only passed on to the guest
    // section.
    val showPhone = remember { mutableStateOf(false) }

    // Keyed on the token, so load runs on first composition and again only if the token changes,
    // not on every recomposition. The error box's retry calls load as well.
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
            // While loading, only the spinner is drawn. The return@Column exits the Column lambda,
            // so no error, card or button below it is composed.
            if (s.loading) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalArrangement = Arrangement.Center,
                ) { CircularProgressIndicator(color = p.sealRed) }
                return@Column
            }

            val ag = s.preview?.agreement
            // When the preview or agreement is missing, null == "receipt" is false, so the
            // non-receipt wording is used.
            val isReceipt = ag?.docKind == "receipt"

            // Branch order sets priority: completed with evidence beats guestConfirmed, which
            // beats used, then declined. For example, completed=true with evidence=null falls
            // through to the guestConfirmed test.
            when {
                s.completed && s.evidence != null -> PaperCard(sealed = true) {
                    InPersonEvidenceCard(
                        isReceipt = isReceipt,
                        p = p,
                        onContinue = onDone,
                        evidence = s.evidence!!,
                    )
                }
                s.guestConfirmed -> PaperCard(sealed = true) {
                    CompletedCard(
                        isReceipt = isReceipt,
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
                    // The error box sits above the form rather than replacing it. Retrying calls
                    // load again.
                    s.error?.let { msg ->
                        ErrorBox(
                            message = msg,
                            onRetry = { vm.load() },
                        )
                    }
                    // With no agreement to show, the screen offers only a hint and a back button.
                    // The return skips the instructions, details and dispute controls.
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
                        AgreementDetailsContent(ag = ag, p = p, isReceipt = isReceipt)
                    }

                    // The clauses card is omitted entirely when the agreement has no clauses.
                    if (ag.clauses.isNotEmpty()) {
                        PaperCard {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                AgreementClausesContent(
                                    isReceipt = isReceipt,
                                    p = p,
                                    ag = ag,
                                )
                            }
                        }
                    }

                    PaperCard {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Receives the ViewModel, the raw state holder and the showPhone flag,
                            // so it reads and updates the same state as the rest of this screen.
                            AgreementInPersonConfirmScreenGuestSection(p, vm, isReceipt, sState, showPhone)
                            // Sends the dispute with no note. The button is disabled while
                            // submitting is true, so it cannot be tapped again until that request
                            // ends.
                            SecondaryPaperButton(
                                "双方面对面有分歧，我需要打回协商",
                                onClick = { vm.submitDispute(note = null) },
                                Modifier.fillMaxWidth(),
                                enabled = !s.submitting,
                            )
                            // Shows a progress caption for as long as submitting is true.
                            if (s.submitting) {
                                CaptionText("提交中…", color = p.sealRed)
                            }
                            // The explanation of what a dispute means is hidden while an error is
                            // shown, so it does not sit alongside the error box.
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

/**
 * Holds the dispute caption as a compile-time constant for use under the dispute button.
 */
private object TrustCopy {
    const val IN_PERSON_DISPUTE_CAPTION = "打回协商后，本次当面确认不会被认为已完成；双方改好内容后由发起人重新发起。"
}

/**
 * Applies the labelSmall style used by both captions under the dispute button.
 */
@Composable
private fun CaptionText(text: String, color: Color) {
    Text(text, color = color, style = MaterialTheme.typography.labelSmall)
}

/** The server has completed the record and issued its evidence. */
@Composable
private fun InPersonEvidenceCard(isReceipt: Boolean, p: GarvoLixPalette, onContinue: () -> Unit, evidence: EvidenceInfo) {
    // The subtitle prints the evidence's sha256 field as given, with no formatting or checking
    // here.
    CompletedStampBanner(
        title = if (isReceipt) "收条已确认（双方已确认（记录））" else "双方已确认（记录）",
        subtitle = "evidence sha256：${evidence.sha256}",
    )
    // States that confirmation only records a same-device action and that neither identity nor
    // legal effect was verified.
    Text("本人操作（同一设备）；身份未验证，法律效力未核验。", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
    PrimarySealButton("完成，回到详情", onClick = onContinue)
}

/** The guest has confirmed; the initiator still has to confirm on the detail screen. */
@Composable
private fun CompletedCard(isReceipt: Boolean, p: GarvoLixPalette, onFinish: () -> Unit) {
    // isReceipt switches the heading between the payee wording and the general counterparty
    // wording.
    Text(if (isReceipt) "收款人已确认" else "对方已确认", color = p.pineGreen, style = MaterialTheme.typography.titleMedium)
    Text("请把手机交还发起人；发起人确认后就能生成证明文件。", color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
    // This button does not confirm for the initiator. It only calls the callback that returns to
    // the detail screen.
    PrimarySealButton("交还发起人，回到详情", onClick = onFinish)
}

@Composable
private fun UsedCard(p: GarvoLixPalette, onOpenDetail: () -> Unit) {
    // Shown when the state marks this in-person confirmation as already used. The only way forward
    // is the detail screen.
    Text("这次当面确认已经用过", color = p.ink, style = MaterialTheme.typography.titleMedium)
    Text("请回详情页查看当前状态。", color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
    SecondaryPaperButton("回到详情", onClick = onOpenDetail)
}

@Composable
private fun DeclinedCard(p: GarvoLixPalette, onOpenDetail: () -> Unit) {
    // Shown after a dispute is recorded. The only action leads back to the detail screen, where
    // the content must be revised and resubmitted.
    Text("已打回协商", color = p.sealRed, style = MaterialTheme.typography.titleMedium)
    Text("对方对当前内容有分歧；请回详情协商修改后重新发起。", color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
    SecondaryPaperButton("回到详情", onClick = onOpenDetail)
}
