/*
 * Renders the account and settings screen: identity fields, reading and theme preferences,
 * enterprise space switching, compliance links, commercial service entries and the referrer
 * binding and complaint flow. Profile changes go through savePatch. It calls the agreement
 * repository and hands the returned profile back through onProfileUpdated, so toggles and chips
 * follow the profile parameter rather than local copies. Billing availability, the promoter
 * profile and the bound referrer are loaded by refreshCommercialOverlay on first composition and
 * on every resume. Bind, unbind and complaint requests run in the screen's coroutine scope and
 * share one busy flag and one message line.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.garvolix.app.Graph
import com.garvolix.app.data.AppException
import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.PromoterProfileView
import com.garvolix.app.data.PromoterReferrerView
import com.garvolix.app.data.UpdateProfileRequest
import com.garvolix.app.data.UserProfile
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.LocalGarvoLixPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The profile is never edited locally: a saved change shows on switches and chips only after
 * onProfileUpdated leads the caller to recompose with the new profile. The enterprise flags only
 * choose which buttons and labels appear, and the actual space switch is left to the callbacks.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountProfileScreen(
    profile: UserProfile?,
    onProfileUpdated: (UserProfile) -> Unit,
    onOpenLegal: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenAccountPrivacy: () -> Unit,
    onLogout: () -> Unit,
    onOpenAbout: () -> Unit = {},
    hasEnterprise: Boolean = false,
    enterpriseName: String? = null,
    enterpriseVerified: Boolean = false,
    isEnterprise: Boolean = false,
    onSwitchToEnterprise: () -> Unit = {},
    onSwitchToPersonal: () -> Unit = {},
    onOpenEnterpriseAuth: () -> Unit = {},
    onOpenBillingSettings: () -> Unit = {},
    onOpenInvoiceCenter: () -> Unit = {},
    onOpenPromoterCenter: () -> Unit = {},
) {
    val p = LocalGarvoLixPalette.current
    var showLogoutConfirm by remember { mutableStateOf(false) }
    // This scope belongs to the composition, so coroutines launched in it, including those started
    // by the helper functions, are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on the profile's alias, so the draft resets to the incoming value whenever a profile
    // with a different alias arrives, discarding unsaved typing; a null profile gives an empty
    // field.
    var alias by remember(profile?.alias) { mutableStateOf(profile?.alias.orEmpty()) }
    var realName by remember(profile?.realName) { mutableStateOf(profile?.realName.orEmpty()) }
    // The holder object is kept beside the delegated variable so the non-composable helpers
    // savePatch and refreshCommercialOverlay can write the same state the UI reads.
    val msgHolder = remember { mutableStateOf<String?>(null) }
    var msg by msgHolder
    // One busy flag is shared by saves, bind, unbind and complaint submission. It disables the
    // save, bind, unbind, report and submit buttons while any of them is in flight.
    val busyHolder = remember { mutableStateOf(false) }
    var busy by busyHolder

    val promoterProfileHolder = remember { mutableStateOf<PromoterProfileView?>(null) }
    var promoterProfile by promoterProfileHolder
    // Both service states start as UNKNOWN and leave it only when refreshCommercialOverlay gets a
    // success or a failure recognised as disabled.
    val billingStateHolder = remember { mutableStateOf(CommercialRules.CommercialServiceState.UNKNOWN) }
    var billingState by billingStateHolder
    val promoterStateHolder = remember { mutableStateOf(CommercialRules.CommercialServiceState.UNKNOWN) }
    var promoterState by promoterStateHolder
    val boundReferrerHolder = remember { mutableStateOf<PromoterReferrerView?>(null) }
    var boundReferrer by boundReferrerHolder
    // Bind drafts are cleared only after a successful bind; a failed bind keeps the typed code and
    // the ticked consent.
    var bindCodeInput by remember { mutableStateOf("") }
    var bindConsent by remember { mutableStateOf(false) }
    var showUnbindConfirm by remember { mutableStateOf(false) }
    var showComplaintDialog by remember { mutableStateOf(false) }
    var complaintCode by remember { mutableStateOf("") }
    // The default key "false_promise" is one of the keys offered in the complaint dialog.
    // Reopening the dialog does not reset it, so the last choice is kept.
    var complaintCategory by remember { mutableStateOf("false_promise") }
    var complaintReason by remember { mutableStateOf("") }

    // Runs once when the screen enters composition. It fetches the profile and pushes it upward,
    // ignoring failures, then starts the commercial refresh; because getProfile suspends first,
    // the refresh launches only after that request finishes.
    LaunchedEffect(Unit) {
        Graph.agreementRepo.getProfile()
            .onSuccess { resp -> onProfileUpdated(resp.profile) }
        refreshCommercialOverlay(
            scope,
            billingStateHolder,
            promoterStateHolder,
            promoterProfileHolder,
            boundReferrerHolder,
        )
    }

    // Refreshes commercial data on every resume. On first display this and the launched effect can
    // both trigger, giving two overlapping loads that write the same state.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        refreshCommercialOverlay(
            scope,
            billingStateHolder,
            promoterStateHolder,
            promoterProfileHolder,
            boundReferrerHolder,
        )
    }

    // Scroll comes before padding, so the padding is part of the scrolled content.
    Column(
        Modifier
            .fillMaxSize()
            .background(p.bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("账号与设置", style = MaterialTheme.typography.headlineSmall, color = p.ink)
        // The phone falls back to a dash when there is no profile or masked phone; the real-name
        // status is fixed text and does not read the profile.
        Text(
            "手机号：${profile?.maskedPhone ?: "—"} · 实名状态：实名未核验（未接实名服务）·基础账号",
            style = MaterialTheme.typography.bodySmall,
            color = p.inkMuted,
        )
        // Shows the outcome of the latest save, bind, unbind or complaint request; each request
        // clears it when it starts.
        msg?.let { HintPanel(it) }

        PaperCard {
            Text("身份与空间", style = MaterialTheme.typography.titleMedium, color = p.ink)
            // Space switching appears only when an enterprise is bound; otherwise the card offers
            // enterprise authentication.
            if (hasEnterprise) {
                Text(
                    text = if (isEnterprise) "当前：企业空间" else "当前：个人空间",
                    style = MaterialTheme.typography.bodyMedium,
                    color = p.ink,
                )
                // A null or blank enterprise name hides the whole bound-enterprise line, including
                // the review tag.
                val nameLabel = enterpriseName?.takeIf { it.isNotBlank() }
                if (nameLabel != null) {
                    val verifyTag = if (enterpriseVerified) "已人工审核通过（基于材料）" else "未核验 / 待审核"
                    Text(
                        "已绑定企业：$nameLabel · $verifyTag",
                        style = MaterialTheme.typography.bodySmall,
                        color = p.inkMuted,
                    )
                }
                // In enterprise space the prominent button returns to personal space; in personal
                // space a secondary button enters the enterprise workbench.
                if (isEnterprise) {
                    PrimarySealButton(text = "回到个人空间", onClick = onSwitchToPersonal)
                } else {
                    SecondaryPaperButton(text = "进入企业工作台", onClick = onSwitchToEnterprise)
                }
            } else {
                Text(
                    "暂未绑定企业。收到企业邀请或完成企业认证后，这里会出现个人/企业身份切换。",
                    style = MaterialTheme.typography.bodySmall,
                    color = p.inkMuted,
                )
                SecondaryPaperButton(text = "认证企业", onClick = onOpenEnterpriseAuth)
            }
        }

        PaperCard {
            Text("身份与化名卡", style = MaterialTheme.typography.titleMedium, color = p.ink)
            OutlinedTextField(
                value = alias,
                onValueChange = { alias = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("签约化名") },
            )
            OutlinedTextField(
                value = realName,
                onValueChange = { realName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("真实姓名") },
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("签署时可选择向对方披露姓名", color = p.inkSoft, style = MaterialTheme.typography.bodyMedium)
                // The checked state comes from the profile, so a tap saves the new value at once
                // and the switch flips only when the updated profile comes back; on failure it
                // stays put and the message shows the error.
                Switch(
                    checked = profile?.discloseRealName ?: false,
                    onCheckedChange = { v ->
                        savePatch(
                            scope,
                            busyHolder,
                            msgHolder,
                            onProfileUpdated,
                            UpdateProfileRequest(discloseRealName = v),
                        )
                    },
                )
            }
            // Sends alias and real name together. A blank alias is sent as null, while real name
            // is always sent trimmed, even when empty; alias "  " and real name " Lin " become
            // null and "Lin".
            PrimarySealButton(
                text = if (busy) "保存中…" else "保存身份资料",
                onClick = {
                    savePatch(
                        scope,
                        busyHolder,
                        msgHolder,
                        onProfileUpdated,
                        UpdateProfileRequest(
                            alias = alias.trim().takeIf { it.isNotBlank() },
                            realName = realName.trim(),
                        ),
                    )
                },
                enabled = !busy,
            )
        }

        PaperCard {
            Text("阅读、外观与朗读", style = MaterialTheme.typography.titleMedium, color = p.ink)
            Text("字号档位", color = p.inkMuted, style = MaterialTheme.typography.labelMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A profile with no fontScale counts as NORMAL, so the standard chip is selected
                // by default; tapping any chip saves immediately.
                FilterChip(
                    selected = profile?.fontScale == "NORMAL" || profile?.fontScale == null,
                    onClick = { savePatch(scope, busyHolder, msgHolder, onProfileUpdated, UpdateProfileRequest(fontScale = "NORMAL")) },
                    label = { Text("标准") },
                )
                FilterChip(
                    selected = profile?.fontScale == "LARGE",
                    onClick = { savePatch(scope, busyHolder, msgHolder, onProfileUpdated, UpdateProfileRequest(fontScale = "LARGE")) },
                    label = { Text("大字") },
                )
                FilterChip(
                    selected = profile?.fontScale == "ELDER",
                    onClick = { savePatch(scope, busyHolder, msgHolder, onProfileUpdated, UpdateProfileRequest(fontScale = "ELDER")) },
                    label = { Text("长辈") },
                )
            }
            Text("主题外观", color = p.inkMuted, style = MaterialTheme.typography.labelMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Same pattern for theme: a null themeMode is treated as AUTO.
                FilterChip(
                    selected = profile?.themeMode == "AUTO" || profile?.themeMode == null,
                    onClick = { savePatch(scope, busyHolder, msgHolder, onProfileUpdated, UpdateProfileRequest(themeMode = "AUTO")) },
                    label = { Text("自动") },
                )
                FilterChip(
                    selected = profile?.themeMode == "PAPER",
                    onClick = { savePatch(scope, busyHolder, msgHolder, onProfileUpdated, UpdateProfileRequest(themeMode = "PAPER")) },
                    label = { Text("浅纸") },
                )
                FilterChip(
                    selected = profile?.themeMode == "DARK",
                    onClick = { savePatch(scope, busyHolder, msgHolder, onProfileUpdated, UpdateProfileRequest(themeMode = "DARK")) },
                    label = { Text("深蓝") },
                )
                FilterChip(
                    selected = profile?.themeMode == "INK_SCREEN",
                    onClick = { savePatch(scope, busyHolder, msgHolder, onProfileUpdated, UpdateProfileRequest(themeMode = "INK_SCREEN")) },
                    label = { Text("低刷") },
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("逐段语音朗读（TTS）", color = p.ink, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "开启后在文书旁显示「读」按钮",
                        color = p.inkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Like the disclosure switch, this reflects the profile and saves on each toggle.
                Switch(
                    checked = profile?.ttsEnabled ?: false,
                    onCheckedChange = { v ->
                        savePatch(scope, busyHolder, msgHolder, onProfileUpdated, UpdateProfileRequest(ttsEnabled = v))
                    },
                )
            }
        }

        PaperCard {
            Text("合规与帮助", style = MaterialTheme.typography.titleMedium, color = p.ink)
            SecondaryPaperButton("账号隐私与数据导出 / 注销", onClick = onOpenAccountPrivacy)
            SecondaryPaperButton("用户协议与隐私政策", onClick = onOpenLegal)
            SecondaryPaperButton("关于 GarvoLix", onClick = onOpenAbout)
            SecondaryPaperButton("意见反馈与客服", onClick = onOpenFeedback)
            SecondaryPaperButton("退出当前账号", onClick = { showLogoutConfirm = true })
        }
        // With no promoter profile or status the label falls back to the not-applied text, and the
        // code falls back to an empty string.
        CommercialServiceEntries(
            billingState = billingState,
            promoterState = promoterState,
            promoterStatusLabel = promoterProfile?.status?.let { CommercialRules.promoterStatusLabel(it) } ?: "未申请",
            promoterCode = promoterProfile?.resolvedPromoterCode() ?: "",
            onOpenBilling = onOpenBillingSettings,
            onOpenInvoice = onOpenInvoiceCenter,
            onOpenPromoter = onOpenPromoterCenter,
        )

        PaperCard(Modifier.testTag("profile-referrer-entry-card")) {
            Text("推荐人与违规举报", style = MaterialTheme.typography.titleMedium, color = p.ink)
            Text(
                "推荐关系不影响服务价格与协议内容；您可随时一键解绑或违规举报。",
                color = p.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Copied into a local val so the null check smart-casts for the whole block, which a
            // delegated property does not allow.
            val ref = boundReferrer
            if (ref != null) {
                PaperCard(soft = true) {
                    Text("已绑定推荐关系", style = MaterialTheme.typography.bodyMedium)
                    ref.resolvedCode()?.let { code ->
                        Text("当前推荐码：$code", style = MaterialTheme.typography.bodySmall)
                    }
                    // A null flag counts as unconfirmed, so the reminder shows unless the flag is
                    // exactly true.
                    if (ref.has_rule_confirmation != true) {
                        Text(
                            "请尽快前往 Phase 3 推广中心完成规则确认。",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    SecondaryPaperButton(
                        text = "一键解绑推荐关系",
                        onClick = { showUnbindConfirm = true },
                        enabled = !busy,
                    )
                }
            } else {
                OutlinedTextField(
                    value = bindCodeInput,
                    onValueChange = { bindCodeInput = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("profile-bind-code-input"),
                    label = { Text("推荐码") },
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = bindConsent,
                        onCheckedChange = { bindConsent = it },
                        modifier = Modifier.testTag("profile-bind-consent"),
                    )
                    Text(
                        "我明示同意绑定该推荐人用于归因结算；推荐人不可见我的协议内容，且我可随时解绑。",
                        color = p.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Enabled only when nothing is busy, consent is ticked and the trimmed code has at
                // least four characters; " ab " trims to two and keeps it disabled.
                PrimarySealButton(
                    text = "同意并绑定推荐人",
                    onClick = {
                        scope.launch {
                            // The message is cleared before the request so a stale result does not
                            // stay beside the new one.
                            busy = true
                            msg = null
                            // The code is sent as typed, without trimming. Consent is passed as a
                            // literal true because the button can only be pressed while the
                            // checkbox is ticked.
                            Graph.commercialRepo.bindPromoter(bindCodeInput, consent = true)
                                .onSuccess {
                                    msg = "绑定成功，已为您开启规则确认流程。"
                                    bindCodeInput = ""
                                    bindConsent = false
                                    // The refresh runs as its own coroutine, so busy is cleared
                                    // before the reloaded referrer arrives and the card switches
                                    // to the bound view.
                                    refreshCommercialOverlay(scope, billingStateHolder, promoterStateHolder, promoterProfileHolder, boundReferrerHolder)
                                }
                                .onFailure { msg = it.message ?: "绑定失败" }
                            // Runs after whichever result handler ran, so busy drops on both
                            // success and failure.
                            busy = false
                        }
                    },
                    enabled = !busy && bindCodeInput.trim().length >= 4 && bindConsent,
                    modifier = Modifier.testTag("profile-bind-submit"),
                )
            }
            // Available whether or not a referrer is bound. It prefills the code from the bound
            // referrer, or leaves it empty, and clears the previous reason before opening the
            // dialog.
            SecondaryPaperButton(
                text = "一键违规举报推广员",
                onClick = {
                    complaintCode = ref?.resolvedCode().orEmpty()
                    complaintReason = ""
                    showComplaintDialog = true
                },
                enabled = !busy,
                modifier = Modifier.testTag("profile-report-promoter"),
            )
        }

        Spacer(Modifier.height(16.dp))
    }

    // Each dialog is shown while its flag is true; dismissing or cancelling only clears the flag,
    // and confirming logout clears it before calling onLogout.
    if (showLogoutConfirm) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            title = { Text("确认退出？") },
            text = { Text("退出后需重新验证手机号以登录。本地如有未同步草稿，联网后会自动尝试同步。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLogoutConfirm = false
                        onLogout()
                    },
                ) { Text("确认退出") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutConfirm = false }) { Text("取消") }
            },
        )
    }

    // Confirming closes the dialog before the request starts, so the shared busy flag and message
    // line report the outcome on the screen.
    if (showUnbindConfirm) {
        AlertDialog(
            onDismissRequest = { showUnbindConfirm = false },
            title = { Text("一键解绑推荐关系") },
            text = { Text("解绑后，推荐关系将立即终止，不影响您已生效的服务与协议。确认解绑？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showUnbindConfirm = false
                        scope.launch {
                            busy = true
                            msg = null
                            Graph.commercialRepo.unbindPromoter()
                                .onSuccess {
                                    msg = "已解绑推荐关系，如需申请人工核查可继续举报。"
                                    // The referrer is cleared locally instead of reloaded, which
                                    // returns the card to the bind form at once.
                                    boundReferrer = null
                                }
                                .onFailure { msg = it.message ?: "解绑失败" }
                            busy = false
                        }
                    },
                ) { Text("确认解绑") }
            },
            dismissButton = {
                TextButton(onClick = { showUnbindConfirm = false }) { Text("取消") }
            },
        )
    }

    // Submission needs at least four trimmed characters in both the code and the reason and no
    // request in flight. The dialog closes before sending, and the outcome appears in the shared
    // message line.
    if (showComplaintDialog) {
        AlertDialog(
            onDismissRequest = { showComplaintDialog = false },
            title = { Text("一键违规举报推广员") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("请选择违规类型并填写情况说明，平台核查期间将保护您的隐私。", style = MaterialTheme.typography.bodySmall)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The first value of each pair is sent as the category; the second is only
                        // the chip label.
                        listOf(
                            "false_promise" to "虚假承诺",
                            "contract_ambiguity" to "合同模糊",
                            "personal_info_leak" to "泄露隐私",
                            "other" to "其他",
                        ).forEach { (key, label) ->
                            FilterChip(
                                selected = complaintCategory == key,
                                onClick = { complaintCategory = key },
                                label = { Text(label, style = MaterialTheme.typography.labelSmall) },
                            )
                        }
                    }
                    OutlinedTextField(
                        value = complaintCode,
                        onValueChange = { complaintCode = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("推荐码") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = complaintReason,
                        onValueChange = { complaintReason = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("情况说明") },
                        minLines = 2,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showComplaintDialog = false
                        scope.launch {
                            busy = true
                            msg = null
                            // Code and reason are sent untrimmed. On success the message returned
                            // with the result is shown when present, or a default confirmation
                            // otherwise.
                            Graph.commercialRepo.submitComplaint(
                                promoterCode = complaintCode,
                                category = complaintCategory,
                                reason = complaintReason,
                            )
                                .onSuccess { msg = it.message ?: "举报已提交" }
                                .onFailure { msg = it.message ?: "提交失败" }
                            busy = false
                        }
                    },
                    enabled = complaintCode.trim().length >= 4 &&
                        complaintReason.trim().length >= 4 &&
                        !busy,
                ) { Text("提交举报") }
            },
            dismissButton = {
                TextButton(onClick = { showComplaintDialog = false }) { Text("取消") }
            },
        )
    }
}

// Reloads billing availability, the promoter profile and the bound referrer one after another.
// A failure only switches a service to DISABLED when the server reports it as disabled;
// any other failure keeps the current state.
internal fun refreshCommercialOverlay(
    scope: CoroutineScope,
    billingState: MutableState<CommercialRules.CommercialServiceState>,
    promoterState: MutableState<CommercialRules.CommercialServiceState>,
    promoterProfile: MutableState<PromoterProfileView?>,
    boundReferrer: MutableState<PromoterReferrerView?>,
) {
    // The three requests run one after another in a single coroutine, so a slow billing call
    // delays the promoter and referrer loads.
    scope.launch {
        Graph.commercialRepo.getTiersResponse()
            .onSuccess { _ ->
                billingState.value = CommercialRules.CommercialServiceState.ENABLED
            }
            .onFailure { e ->
                val ex = e as? AppException
                // A failure that is not an AppException, or one isBillingDisabled rejects,
                // reassigns the current value. A network error on first load therefore leaves
                // UNKNOWN, and a failure never clears an earlier ENABLED.
                billingState.value =
                    if (ex != null && CommercialRules.isBillingDisabled(ex.code, ex.errorCode)) {
                        CommercialRules.CommercialServiceState.DISABLED
                    } else {
                        billingState.value
                    }
            }
        // On failure the previously loaded promoter profile is kept; only a success replaces it.
        Graph.commercialRepo.getPromoterMe()
            .onSuccess {
                promoterState.value = CommercialRules.CommercialServiceState.ENABLED
                promoterProfile.value = it
            }
            .onFailure { e ->
                val ex = e as? AppException
                // Same rule as billing, using isPromoterDisabled on the exception's code and
                // errorCode.
                promoterState.value =
                    if (ex != null && CommercialRules.isPromoterDisabled(ex.code, ex.errorCode)) {
                        CommercialRules.CommercialServiceState.DISABLED
                    } else {
                        promoterState.value
                    }
            }
        // A failed load keeps the previous referrer; a success replaces it with the result of
        // resolved(), null included.
        Graph.commercialRepo.getMyReferrer()
            .onSuccess { boundReferrer.value = it.resolved() }
    }
}

// Sends the profile patch, reports the updated profile to the caller and shows the outcome.
internal fun savePatch(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    onProfileUpdated: (UserProfile) -> Unit,
    req: UpdateProfileRequest,
) {
    // Returns at once; the request runs in the caller's scope and ends early if that scope is
    // cancelled.
    scope.launch {
        // Busy is raised and the old message cleared before the request, and busy is lowered after
        // either outcome.
        busy.value = true
        msg.value = null
        Graph.agreementRepo.updateProfile(req)
            .onSuccess {
                // The parent is told first so it can recompose with the new profile, which is what
                // moves the switches and chips.
                onProfileUpdated(it.profile)
                msg.value = "设置已保存"
            }
            .onFailure { msg.value = it.message ?: "保存失败" }
        busy.value = false
    }
}
