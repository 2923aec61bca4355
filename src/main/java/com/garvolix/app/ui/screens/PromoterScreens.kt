/*
 * Builds the promoter center screen from one view model state flow, choosing one body: a notice
 * that the service is off, a spinner, an application form, an exam card, or a three-tab dashboard.
 * The lowercased profile status picks between application, exam and dashboard. On the dashboard,
 * the tabs hold an overview with copy-to-clipboard buttons, a tax and withdrawal view, and the
 * rules texts. The screen itself keeps only the selected tab and the agreement being previewed in
 * a dialog. Form fields and agreement checkboxes live in the view model state and change only
 * through vm.set. Data reloads on every resume, and the error box's retry runs the same load.
 */
package com.garvolix.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.data.CommercialCopy
import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.PromoterAgreementItem
import com.garvolix.app.data.PromoterProfileView
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SubpageHeader
import com.garvolix.app.ui.theme.GarvoLixPalette
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * Entry composable for the promoter center. It is driven by PromoterCenterViewModel and calls
 * onBack only from the header's back action.
 */
@Composable
fun PromoterCenterScreen(
    onBack: () -> Unit
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the factory
    // runs only when no instance exists yet. Recompositions and configuration changes reuse the
    // same view model and its state.
    val vm: PromoterCenterViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                PromoterCenterViewModel(Graph.commercialRepo)
            }
        }
    )
    // The State object is kept as well as the delegated value below. The exam card and the
    // withdrawal form take the State itself, not a snapshot of it.
    val uiState = vm.state.collectAsStateWithLifecycle()
    val state by uiState
    val palette = LocalGarvoLixPalette.current
    val context = LocalContext.current
    // While non-null, the agreement dialog at the end of this function is shown. The apply card's
    // preview button sets it, and closing or dismissing the dialog clears it.
    var previewAgreement by remember { mutableStateOf<PromoterAgreementItem?>(null) }
    // Selected dashboard tab: 0 for overview, 1 for tax, any other value for rules. It is held
    // with remember, not rememberSaveable, so it goes back to 0 when the activity is recreated.
    var activeTab by remember { mutableIntStateOf(0) }

    // Runs on every ON_RESUME, so the data reloads both on first display and each time the user
    // comes back to this screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        vm.load()
    }

    val profile = state.profile
    // Missing profile or status becomes "", which the set on the isUnapplied line treats as not
    // applied.
    val status = profile?.status?.lowercase().orEmpty()
    // Statuses in this set keep a profile whose exam is not passed out of the exam branch. For
    // example, "frozen" with isExamPassed false still goes to the dashboard.
    val isTerminalThawStatus = status in setOf("active", "approved", "exam_passed", "pending_review", "reviewing", "frozen", "suspended", "revoked")
    val isUnapplied = profile == null || status in setOf("unapplied", "none", "", "rejected")
    // Exam branch example: status "applied" is pending even when isExamPassed is true. A status
    // such as "foo" is pending only while isExamPassed is false; once it is true, "foo" falls
    // through to the dashboard.
    val isExamPending = !isUnapplied && (status in setOf("applied", "pending_exam", "exam_required") || (profile != null && !profile.isExamPassed && !isTerminalThawStatus))

    Scaffold(
        containerColor = palette.bg
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(palette.bg)
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SubpageHeader(
                title = "推广员中心（叠加身份）",
                onBack = onBack
            )

            PaperCard(
                elevated = true
            ) {
                Text(
                    text = "独立验证现金奖励 5% / 实体产品 10%；餐饮娱乐 10%派驻营养师基地；试用期 30 天，每 8 天高风险抽查，二次违规永久剥夺资格。",
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The message and the error are checked separately, so both panels can show at once
            // above the main body.
            state.message?.let { message ->
                HintPanel(message = message)
            }

            state.error?.let { error ->
                ErrorBox(
                    message = error,
                    onRetry = vm::load
                )
            }

            // DISABLED replaces the whole body: no spinner, no application form and no tabs are
            // built.
            if (state.serviceState == CommercialRules.CommercialServiceState.DISABLED) {
                ServiceUnavailableCard(
                    "推广员中心（叠加身份）",
                    "推广员服务未开通（当前环境暂不可用）；不提供申请、佣金或提现能力。",
                    testTag = "promoter-service-disabled"
                )
            } else {

                // The spinner shows only before any profile has arrived. A reload while a profile
                // already exists keeps the current content on screen. With no profile and no load
                // running, isUnapplied is true and the application card shows.
                if (state.loading && profile == null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        CircularProgressIndicator(color = palette.sealRed)
                    }
                } else {
                    if (isUnapplied) {
                        // A rejected profile falls into the unapplied branch, and its reason shows
                        // above the form only when the reason is non-blank.
                        if (status == "rejected") {
                            profile?.let {
                                if (!it.rejectReason.isNullOrBlank()) {
                                    HintPanel(message = "上次审核未通过：${it.rejectReason}", isError = true)
                                }
                            }
                        }

                        PaperCard(
                            modifier = Modifier.testTag("promoter-apply-card")
                        ) {
                            // The apply card reads a plain snapshot of the state. Field and
                            // checkbox changes go back through vm.set, and previews go up to
                            // previewAgreement.
                            PromoterApplyCard(
                                palette = palette,
                                vm = vm,
                                state = state,
                                onPreviewAgreement = { item ->
                                    previewAgreement = item
                                }
                            )
                        }
                    } else if (isExamPending) {
                        PaperCard(
                            modifier = Modifier.testTag("promoter-exam-card")
                        ) {
                            // Receives the State object, so the exam card reads the current value
                            // itself.
                            PromoterExamCardContent(
                                palette = palette,
                                viewModel = vm,
                                state = uiState
                            )
                        }
                    } else {
                        // A null or blank promoter code is replaced with a placeholder label.
                        // Everything below uses that label as the code, including the copy
                        // buttons.
                        val code = profile?.resolvedPromoterCode()?.takeIf { it.isNotBlank() } ?: "待生成编号"
                        val inviteCode = profile?.inviteCode.orEmpty()
                        // Null when there is no profile. Each metric below then falls back to 0 or
                        // 0L.
                        val stats = profile?.resolvedStats()

                        PaperCard(
                            elevated = true
                        ) {
                            PromoterCodeCard(
                                status = status,
                                profile = profile,
                                palette = palette,
                                code = code
                            )
                        }

                        // FlowRow lets the three chips wrap onto a second line on narrow screens.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            PaperTabs(
                                selectedIndex = activeTab,
                                onSelect = { activeTab = it },
                                tabs = listOf("数据概览", "税务明细", "子级推广管理")
                            )
                        }

                        // Only one tab body is composed at a time. Switching tabs drops the other
                        // bodies from composition.
                        when (activeTab) {
                            0 -> {
                                PaperCard(
                                    modifier = Modifier.testTag("promoter-overview-card")
                                ) {
                                    // The clipboard manager is read in composable scope, so the
                                    // click lambdas below can use it later.
                                    val clipboard = LocalClipboardManager.current
                                    Text("推广基本信息", color = palette.ink, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                                    Text("有效时间 2025.01.01 ~ 2025.12.31", color = palette.ink, style = MaterialTheme.typography.bodyMedium)
                                    Text("有效推广员：$code", color = palette.ink, style = MaterialTheme.typography.bodyMedium)
                                    Text("奖励兑换金额（元）：实时结算", color = palette.inkMuted, style = MaterialTheme.typography.bodyMedium)

                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        // Example: inviteCode "" and code "P7" give "P7" for both
                                        // the code and the invite argument of
                                        // buildPromotionPhrase.
                                        ActionBtn(
                                            text = "一键复制推广语",
                                            active = true,
                                            onClick = {
                                                val inviteCodeText = inviteCode.takeIf { it.isNotBlank() } ?: code
                                                clipboard.setText(AnnotatedString(CommercialRules.buildPromotionPhrase(code, fullName = null, inviteCode = inviteCodeText)))
                                            },
                                            modifier = Modifier
                                                .weight(1f)
                                                .height(42.dp)
                                        )
                                        // Copies the invite code, or the promoter code when the
                                        // invite code is blank.
                                        ActionBtn(
                                            text = "复制邀请码",
                                            active = false,
                                            onClick = {
                                                clipboard.setText(AnnotatedString(inviteCode.ifBlank { code }))
                                            },
                                            modifier = Modifier
                                                .weight(1f)
                                                .height(42.dp)
                                        )
                                    }
                                }

                                PaperCard {
                                    Text("自营收益录入（线下 Excel 对齐）", color = palette.ink, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                                    Text(
                                        text = "个税环节：确认收益(税前) - 个税 - 平台服务费 = 实收到账",
                                        color = palette.inkMuted,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    // At most four metric tiles share a row. The FlowRow also
                                    // wraps sooner when the width cannot fit four.
                                    PaperGrid(columns = 4) {
                                        TaxMetricCol("累计推广人数", (stats?.resolvedUsersCount() ?: 0).toString())
                                        TaxMetricCol("累计确认收益(税前)", CommercialRules.formatCentsYuan(stats?.resolvedPreTaxCents() ?: 0L))
                                        TaxMetricCol("累计个税", CommercialRules.formatCentsYuan(stats?.resolvedTaxWithheldCents() ?: 0L))
                                        TaxMetricCol("累计到账实收", CommercialRules.formatCentsYuan(stats?.resolvedNetCents() ?: 0L))
                                    }
                                }

                                PaperCard(
                                    modifier = Modifier.testTag("promoter-material-card")
                                ) {
                                    Text("宣传资料与活动", color = palette.ink, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        Text("需要宣传资料（PNG/PDF）", color = palette.inkMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                                        // Both material buttons only show a short Toast. They open
                                        // no page and send no request.
                                        ActionBtn(
                                            text = "获取对接",
                                            active = true,
                                            onClick = {
                                                Toast.makeText(context, "视频定制合纵联盟采购咨询", Toast.LENGTH_SHORT).show()
                                            },
                                            modifier = Modifier,
                                            minHeight = 40.dp
                                        )
                                    }
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        Text("赞助商支持活动须知", color = palette.inkMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                                        ActionBtn(
                                            text = "参与",
                                            active = true,
                                            onClick = {
                                                Toast.makeText(context, "查看官方指导文件，可去官网查看更多", Toast.LENGTH_SHORT).show()
                                            },
                                            modifier = Modifier,
                                            minHeight = 40.dp
                                        )
                                    }
                                }
                            }

                            1 -> {
                                // The summary comes from the view model. Profile stats are the
                                // fallback for each field below.
                                val sum = state.commissionSummary
                                val statsPreTax = stats?.resolvedPreTaxCents() ?: 0L
                                val statsTax = stats?.resolvedTaxWithheldCents() ?: 0L
                                val statsNet = stats?.resolvedNetCents() ?: 0L
                                // Summary figures win; profile stats fill in when the summary has none.
                                val breakdown = CommercialRules.calculateCommissionTaxBreakdown(
                                    preTaxCents = sum.preTaxCents.takeIf { it > 0 } ?: statsPreTax,
                                    taxWithheldCents = if (sum.preTaxCents <= 0 && sum.taxWithheldCents <= 0) statsTax else sum.taxWithheldCents,
                                    netCents = if (sum.preTaxCents <= 0 && sum.netCents <= 0) statsNet else sum.netCents
                                )
                                // The largest of the three candidates wins. Example: withdrawable
                                // 0, available 3000 and stats 2500 give 3000.
                                val withdrawable = maxOf(sum.withdrawableCents, sum.availableCents, stats?.resolvedWithdrawableCents() ?: 0L)
                                // Pending likewise takes the larger of the summary and stats
                                // values.
                                val pending = maxOf(sum.pendingCents, stats?.resolvedPendingCents() ?: 0L)

                                PaperCard(
                                    modifier = Modifier.testTag("promoter-tax-summary-card"),
                                    elevated = true
                                ) {
                                    Text("税务汇总（确认收益税前 → 个税 → 到账）", color = palette.ink, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                                    Text(
                                        text = "累计确认收益（税前） = 个税 + 平台服务费 + 实收累计到账",
                                        color = palette.inkMuted,
                                        style = MaterialTheme.typography.bodySmall
                                    )

                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        // The service fee and exemption tiles in these rows always
                                        // show a formatted 0L. They are not computed from any
                                        // data.
                                        TaxMetricCol("待确认收益", CommercialRules.formatCentsYuan(pending), Modifier.weight(1f))
                                        TaxMetricCol("可提现 ${CommercialRules.formatCentsYuan(withdrawable)} (100%)", CommercialRules.formatCentsYuan(withdrawable), Modifier.weight(1f))
                                        TaxMetricCol("服务费 0%", CommercialRules.formatCentsYuan(0L), Modifier.weight(1f))
                                    }

                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        // These tiles show the output of
                                        // calculateCommissionTaxBreakdown, not the raw summary
                                        // fields.
                                        TaxMetricCol("累计确认收益(税前)", CommercialRules.formatCentsYuan(breakdown.preTaxCents), Modifier.weight(1f))
                                        TaxMetricCol("累计个税", CommercialRules.formatCentsYuan(breakdown.withholdingCents), Modifier.weight(1f))
                                        TaxMetricCol("个税免征额 ${CommercialRules.formatCentsYuan(0L)}", CommercialRules.formatCentsYuan(0L), Modifier.weight(1f))
                                        TaxMetricCol("服务费 0%", CommercialRules.formatCentsYuan(0L), Modifier.weight(1f))
                                        TaxMetricCol("累计到账实收", CommercialRules.formatCentsYuan(breakdown.netCents), Modifier.weight(1f))
                                    }
                                }

                                PaperCard(
                                    modifier = Modifier.testTag("promoter-withdraw-card")
                                ) {
                                    // The withdrawal form receives the State object and talks to
                                    // the view model directly.
                                    PromoterWithdrawalFormContent(
                                        palette = palette,
                                        viewModel = vm,
                                        state = uiState
                                    )
                                }

                                PaperCard {
                                    // promoterCommissionSectionContent returns a ColumnScope
                                    // lambda. Calling it with this passes in the card's own column
                                    // scope.
                                    promoterCommissionSectionContent(
                                        palette = palette,
                                        state = uiState
                                    )(this)
                                }

                                // The history card is left out entirely when there are no
                                // withdrawals.
                                if (state.withdrawals.isNotEmpty()) {
                                    PaperCard {
                                        PromoterWithdrawalsCard(
                                            palette = palette,
                                            state = state
                                        )
                                    }
                                }
                            }

                            else -> {
                                PaperCard(
                                    modifier = Modifier.testTag("promoter-rules-card")
                                ) {
                                    // netIncomePercent is fixed at 100 here and in the notice
                                    // card, which matches the 0% service fee tiles in the tax tab.
                                    PromoterRulesCard(
                                        palette = palette,
                                        netIncomePercent = 100
                                    )
                                }

                                PaperCard {
                                    PromoterRulesNoticeCard(
                                        palette = palette,
                                        netIncomePercent = 100
                                    )
                                }

                                PaperCard {
                                    PromoterRulesDetailCard(
                                        palette = palette
                                    )
                                }
                            }
                        }
                    }

                    // Trailing bottom space. It sits inside the non-loading branch, so it is
                    // absent while the spinner shows.
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }

    // Copied into a local val because a delegated var cannot be smart-cast to non-null inside the
    // check below.
    val agreement = previewAgreement
    if (agreement != null) {
        // Composed after the Scaffold, so the dialog is independent of scrolling and tab
        // selection.
        AlertDialog(
            onDismissRequest = { previewAgreement = null },
            confirmButton = {
                TextButton(onClick = { previewAgreement = null }) {
                    Text("关闭")
                }
            },
            title = { Text(agreement.title) },
            text = {
                Text(
                    text = agreement.summary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        )
    }
}

/**
 * Tile with a small label over a bold value. It is internal, so other files in this module can
 * reuse it.
 */
@Composable
internal fun TaxMetricCol(label: String, value: String, modifier: Modifier = Modifier) {
    // Clipping comes before background, so the fill follows the rounded corners. The border uses
    // the same 10 dp shape, and the padding is innermost.
    val p = LocalGarvoLixPalette.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(p.surface)
            .border(1.dp, p.border, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(label, color = p.inkMuted, style = MaterialTheme.typography.labelSmall)
        Text(value, color = p.ink, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
    }
}

/** 申请卡：展示称呼、地区与四份合规协议的逐份勾选；提交由 view model 校验。 */
@Composable
private fun PromoterApplyCard(
    palette: GarvoLixPalette,
    vm: PromoterCenterViewModel,
    state: PromoterCenterUiState,
    onPreviewAgreement: (PromoterAgreementItem) -> Unit,
) {
    Text("申请成为推广员", color = palette.ink, style = MaterialTheme.typography.titleMedium)
    Text(CommercialCopy.PROMOTER_TOP_BANNER, color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
    // Each keystroke replaces displayName through vm.set, so the field always shows the view
    // model's copy of the text.
    OutlinedTextField(
        value = state.displayName,
        onValueChange = { v -> vm.set { it.copy(displayName = v) } },
        label = { Text("展示称呼") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("promoter-apply-name"),
    )
    OutlinedTextField(
        value = state.region,
        onValueChange = { v -> vm.set { it.copy(region = v) } },
        label = { Text("所在地区") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("promoter-apply-region"),
    )
    // The agreement keys are the ones PromoterAgreementGate.acceptedKeys() reports.
    CommercialCopy.PROMOTER_AGREEMENTS.forEach { item ->
        val gate = state.agreementGate
        // Keys other than the three named here read the adCompliance flag, so a fourth agreement
        // with any other key shares that flag.
        val checked = when (item.key) {
            "service_agreement" -> gate.service
            "commission_rules" -> gate.commission
            "data_privacy" -> gate.privacy
            else -> gate.adCompliance
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = checked,
                onCheckedChange = { v ->
                    vm.set {
                        // This write mapping must mirror the read mapping above. If they diverge,
                        // ticking one box would change a different flag.
                        it.copy(
                            agreementGate = when (item.key) {
                                "service_agreement" -> it.agreementGate.copy(service = v)
                                "commission_rules" -> it.agreementGate.copy(commission = v)
                                "data_privacy" -> it.agreementGate.copy(privacy = v)
                                else -> it.agreementGate.copy(adCompliance = v)
                            },
                        )
                    }
                },
                modifier = Modifier.testTag("promoter-agree-${item.key}"),
            )
            Text("我已阅读并同意${item.title}", color = palette.inkSoft, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            TextButton(onClick = { onPreviewAgreement(item) }) { Text("查看") }
        }
    }
    // While busy, the button is disabled and its label changes, so one submission cannot be
    // started twice.
    PrimarySealButton(
        if (state.busy) "提交中…" else "提交申请",
        { vm.submitApply() },
        Modifier.testTag("promoter-apply-submit"),
        enabled = !state.busy,
    )
}

/** 推广员编号卡：状态、编号与专属码，下接合规推广物料卡（可复制）。 */
@Composable
private fun ColumnScope.PromoterCodeCard(
    status: String,
    profile: PromoterProfileView?,
    palette: GarvoLixPalette,
    code: String,
) {
    // The raw lowercased status goes to promoterStatusLabel for display.
    Text("当前状态：${CommercialRules.promoterStatusLabel(status)}", color = palette.sealRedDark, style = MaterialTheme.typography.bodyMedium)
    Text("推广员编号：$code", color = palette.ink, style = MaterialTheme.typography.titleMedium)
    val inviteCode = profile?.inviteCode.orEmpty()
    // The invite code line appears only for a non-blank invite code. The ad card below receives
    // the possibly empty value.
    if (inviteCode.isNotBlank()) {
        Text("专属码：$inviteCode", color = palette.ink, style = MaterialTheme.typography.bodyMedium)
    }
    Text(CommercialCopy.PROMOTER_INVITE_CODE_NOTICE, color = palette.inkMuted, style = MaterialTheme.typography.labelSmall)
    // LocalContext is read here and passed down, rather than read inside the ad card.
    PromoterAdCardContent(code, inviteCode, palette, LocalContext.current)
}

/**
 * Emits one FilterChip per label straight into the caller's layout, with no container of its own.
 * A chip is selected when its index equals selectedIndex.
 */
@Composable
private fun PaperTabs(selectedIndex: Int, onSelect: (Int) -> Unit, tabs: List<String>) {
    tabs.forEachIndexed { index, label ->
        FilterChip(
            selected = index == selectedIndex,
            onClick = { onSelect(index) },
            label = { Text(label) },
            modifier = Modifier.testTag("promoter-tab-$index"),
        )
    }
}

/** An active button is filled in seal red; an inactive one is outlined. */
@Composable
private fun ActionBtn(
    text: String,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Dp = 36.dp,
) {
    // The palette is read here, so callers pass no colors.
    val p = LocalGarvoLixPalette.current
    if (active) {
        // heightIn comes after the caller's modifier. When the caller already fixes the height, as
        // the overview buttons do at 42 dp, that outer size wins and the minimum has no effect.
        Button(
            onClick = onClick,
            modifier = modifier.heightIn(min = minHeight),
            colors = ButtonDefaults.buttonColors(containerColor = p.sealRed, contentColor = p.onSeal),
        ) { Text(text, style = MaterialTheme.typography.labelMedium) }
    } else {
        // Inactive buttons keep the default outlined colors and set only the text to ink.
        OutlinedButton(onClick = onClick, modifier = modifier.heightIn(min = minHeight)) {
            Text(text, color = p.ink, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Grid built on FlowRow: maxItemsInEachRow caps each row at columns items. Content is a plain
 * composable lambda, so children cannot use row-scope weights.
 */
@Composable
private fun PaperGrid(columns: Int, content: @Composable () -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = columns,
    ) { content() }
}

@Composable
private fun PromoterWithdrawalsCard(palette: GarvoLixPalette, state: PromoterCenterUiState) {
    Text("提现记录", color = palette.ink, style = MaterialTheme.typography.titleMedium)
    state.withdrawals.forEach { w ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                CommercialRules.formatCentsYuan(w.amountCents) + " · " + CommercialRules.channelLabel(w.resolvedChannel()) + " · " + w.resolvedAccountMask(),
                color = palette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            Text(CommercialRules.withdrawalStatusLabel(w.status), color = palette.sealRedDark, style = MaterialTheme.typography.labelSmall)
        }
    }
    // The status boundary notice follows the list, whatever the number of entries.
    Text(CommercialCopy.WITHDRAW_STATUS_BOUNDARY, color = palette.inkMuted, style = MaterialTheme.typography.labelSmall)
}

@Composable
private fun PromoterRulesCard(palette: GarvoLixPalette, netIncomePercent: Int) {
    Text("推广规则", color = palette.ink, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    Text(CommercialCopy.PROMOTER_TOP_BANNER, color = palette.inkSoft, style = MaterialTheme.typography.bodySmall)
    Text("实收到账比例：$netIncomePercent%（平台服务费 0%，个税按实际结算代扣）", color = palette.inkSoft, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun PromoterRulesNoticeCard(palette: GarvoLixPalette, netIncomePercent: Int) {
    Text("推广须知", color = palette.ink, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    Text(CommercialCopy.PROMOTER_MATERIAL_RISK_HINT, color = palette.sealRedDark, style = MaterialTheme.typography.bodySmall)
    Text(CommercialCopy.PROMOTER_DATA_BOUNDARY, color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
    Text("${CommercialCopy.PROMOTER_WITHDRAW_NOTICE}（到账比例 $netIncomePercent%）", color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
}

/** 四份合规协议的标题与摘要。 */
@Composable
private fun PromoterRulesDetailCard(palette: GarvoLixPalette) {
    Text("协议与规则明细", color = palette.ink, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    // Iterates the same PROMOTER_AGREEMENTS list as the apply card, so both show the same
    // agreements in the same order.
    CommercialCopy.PROMOTER_AGREEMENTS.forEach { item ->
        Text(item.title, color = palette.ink, style = MaterialTheme.typography.bodyMedium)
        Text(item.summary, color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
    }
}
