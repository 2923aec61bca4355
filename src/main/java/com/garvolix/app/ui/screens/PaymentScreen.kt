/*
 * Renders a simulated payment screen for one order, built around a PaymentViewModel that is keyed
 * by order id and the enterprise flag. PaymentScreen collects the view model's state and derives
 * three values through PaymentRules: the resolved order state, the countdown text and whether the
 * method may be switched. Which cards appear depends on those values: a pending order shows the
 * method picker plus a WeChat mini-program panel or a bank-transfer card, a paid or refunding
 * order shows details, and a closed order shows closed content. User actions go back through
 * view-model calls, and dialogs are toggled by copying state through vm.set. The state is reloaded
 * on every resume, and the countdown is ticked once a second.
 */
package com.garvolix.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.data.BankTransferDetail
import com.garvolix.app.data.CommercialCopy
import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.PaymentMethodOption
import com.garvolix.app.data.PaymentRules
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.FieldRow
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.components.SubpageHeader
import com.garvolix.app.ui.theme.LocalGarvoLixPalette
import kotlinx.coroutines.delay

@Composable
fun PaymentScreen(orderId:String,isEnterpriseVerified:Boolean,onBack:()->Unit,onOpenInvoiceCenter:()->Unit={}){
    // The factory runs only when the current ViewModelStoreOwner holds no PaymentViewModel yet.
    // Later compositions in the same owner get the existing instance, whatever orderId or
    // isEnterpriseVerified they pass.
    val vm:PaymentViewModel=viewModel(factory=viewModelFactory{initializer{PaymentViewModel(orderId,isEnterpriseVerified)}})
    // The State object is kept as well as the delegated value so that child composables such as
    // WechatMiniProgramPaymentContent, BankTransferMarkContent and PaymentDetailsContent can read
    // the current state themselves.
    val state=vm.state.collectAsStateWithLifecycle()
    // Reading s goes through the State each time, so click lambdas that read s see the value at
    // click time, not at composition time.
    val s by state
    val p=LocalGarvoLixPalette.current
    val ctx=LocalContext.current
    // Owned here and handed to PaymentDetailsContent. It uses remember rather than
    // rememberSaveable, so it survives recomposition but resets when the activity is recreated.
    val showInvoiceHint=remember { mutableStateOf(false) }

    // 每次进入/回到支付页都从 server 刷新一次订单快照。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME){ vm.load() }

    // 倒计时每秒 tick；attempt/订单过期时间变化时重新启动。
    val attemptExp=s.attempt?.expiresAt
    val orderExp=s.order?.expiresAt
    // Keying on both expiry times cancels the running loop and starts a new one whenever either
    // value changes. The loop itself ends only when the effect leaves composition. Because the
    // delay comes first, the first tick lands one second after each restart.
    LaunchedEffect(attemptExp,orderExp){
        while(true){
            delay(1000)
            vm.tickCountdown()
        }
    }

    // With no order loaded this is an empty string, so isPaid is false and none of the
    // state-specific sections below match.
    val resolvedState=s.order?.resolvedState().orEmpty()
    val isPaid=resolvedState=="PAID"
    // A negative countdownMs means there is no countdown. It becomes an empty string, which
    // PaymentStatusCard hides through its isNotBlank check.
    val countdownText= if(s.countdownMs>=0) PaymentRules.formatCountdown(s.countdownMs) else ""
    val switchable=PaymentRules.canSwitch(resolvedState,s.attemptStatus)

    Scaffold(containerColor=p.bg){pad->
        Column(Modifier.fillMaxSize().background(p.bg).padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){
            SubpageHeader("支付（第一阶段·模拟）",onBack)
            PaperCard(modifier=Modifier.testTag("payment-compliance-card"),elevated=true){
                Text("第一阶段提示",color=p.ink,style=MaterialTheme.typography.titleSmall)
                ParagraphText(CommercialCopy.BILLING_TOP_COMPLIANCE)
                ParagraphText(PaymentRules.REAL_PAYMENT_NOT_OPEN)
                HintPanel(PaymentRules.NO_REAL_MONEY)
            }
            // The error box's retry action is the same full reload that runs on resume.
            s.error?.let{ErrorBox(it,{vm.load()})}
            s.message?.let{HintPanel(it)}
            // Shown only before the first order arrives. On later reloads the previous order
            // snapshot stays on screen while loading.
            if(s.loading&&s.order==null) Text("加载支付订单…",color=p.inkMuted,style=MaterialTheme.typography.bodySmall)

            val order=s.order
            if(order!=null){
                PaperCard(modifier=Modifier.testTag("payment-order-card")){
                    PaymentOrderCardContent(order,p,countdownText)
                }

                // The countdown reaches the banner only while the order is PENDING_PAYMENT. In any
                // other state an empty string is passed, so no timer is drawn even if countdownMs
                // is still set.
                PaymentStatusCard(
                    orderState=resolvedState,
                    attemptStatus=s.attemptStatus,
                    duplicate=s.duplicate,
                    countdownText=if(resolvedState=="PENDING_PAYMENT")countdownText else "",
                    resultNotice=s.resultNotice,
                )

                // The method picker appears only while the order awaits payment. Whether its
                // buttons are enabled still depends on switchable.
                if(!isPaid&&resolvedState=="PENDING_PAYMENT"){
                    PaymentMethodSection(
                        methods=s.methods,
                        selectedMethod=s.selectedMethod,
                        canSwitch=switchable,
                        isEnterpriseVerified=s.enterpriseVerified,
                        onSelect={vm.selectMethod(it)},
                    )
                }

                // The online panel needs both the WeChat mini-program method selected and a
                // pending order. Selecting another method removes it from composition.
                if(s.selectedMethod=="WECHAT_MINI_PROGRAM"&&!isPaid&&resolvedState=="PENDING_PAYMENT"){
                    PaperCard(modifier=Modifier.testTag("payment-online-panel")){
                        WechatMiniProgramPaymentContent(vm,state,p,switchable)
                    }
                }

                // This check uses the enterpriseVerified value from the view model's state, not
                // the screen parameter, so the two can differ after a reload.
                if(s.selectedMethod=="BANK_TRANSFER"&&s.enterpriseVerified&&!isPaid&&resolvedState=="PENDING_PAYMENT"){
                    val bank=s.bankTransfer
                    val attemptStatus=s.attemptStatus
                    PaymentBankTransferInfoCard(
                        info=bank,
                        attemptStatus=attemptStatus,
                        onCopyAccount={copyToClipboard(ctx,"对公账号",s.bankTransfer?.accountMasked.orEmpty())},
                        onCopyRemark={copyToClipboard(ctx,"汇款备注",s.bankTransfer?.remark ?: order.orderNo)},
                    )
                    // Once an attempt exists and its status counts as a bank-transfer status, the
                    // mark card replaces the create button. Otherwise the button is shown and is
                    // disabled while busy, so a second tap cannot start a parallel request from
                    // this screen.
                    if(s.attempt!=null&&PaymentRules.isBankTransferStatus(attemptStatus)){
                        PaperCard(modifier=Modifier.testTag("payment-bank-mark-card")){
                            BankTransferMarkContent(p,vm,state)
                        }
                    }else{
                        PrimarySealButton(
                            if(s.busy)"创建中…"else"创建对公转账尝试",
                            {vm.startAttempt()},
                            Modifier.testTag("payment-create-bank-attempt"),
                            enabled=!s.busy,
                        )
                    }
                }

                if(isPaid||resolvedState=="REFUNDING"){
                    PaperCard(modifier=Modifier.testTag("payment-paid-card"),elevated=true){
                        // PaymentDetailsContent returns a content lambda, which is invoked here
                        // with the card's own scope as receiver. ClosedOrderContent further down
                        // is used the same way.
                        PaymentDetailsContent(isPaid,p,order,vm,state,onOpenInvoiceCenter,showInvoiceHint)(this)
                    }
                }

                if(resolvedState=="PENDING_PAYMENT"&&!isPaid){
                    SecondaryPaperButton(
                        "取消订单",
                        {vm.set{it.copy(showCancelDialog=true)}},
                        Modifier.testTag("payment-cancel-order"),
                        enabled=!s.busy,
                    )
                    Text("在线支付需在 15 分钟内完成，超时自动关闭。",color=p.inkMuted,style=MaterialTheme.typography.labelSmall)
                }
                if(resolvedState=="CLOSED") PaperCard{ClosedOrderContent(p)(this)}
            }
        }
    }

    // Confirming passes the reason as it stands in state at that moment. Dismissing or pressing
    // cancel only hides the dialog, so the typed reason stays in state for the next time it opens.
    if(s.showRefundDialog) AlertDialog(
        onDismissRequest={vm.set{it.copy(showRefundDialog=false)}},
        confirmButton={TextButton(onClick={vm.applyRefund(s.refundReason)},modifier=Modifier.testTag("payment-refund-confirm")){Text("确认")}},
        dismissButton={TextButton(onClick={vm.set{it.copy(showRefundDialog=false)}}){Text("取消")}},
        title={Text("申请退款（模拟）")},
        text={Column(verticalArrangement=Arrangement.spacedBy(8.dp)){
            Text("退款需支付/到账确认后 72 小时内申请，且协议未完成/存证未生成；需财务审批，不承诺自动退款/即时到账。",style=MaterialTheme.typography.bodySmall)
            // Each keystroke copies the whole state with the new reason, which keeps the field
            // fully driven by the view model.
            OutlinedTextField(value=s.refundReason,onValueChange={v->vm.set{it.copy(refundReason=v)}},modifier=Modifier.fillMaxWidth().testTag("payment-refund-reason"),label={Text("退款原因")})
        }},
    )

    // Both dismissal paths only clear showCancelDialog. The order changes only when the confirm
    // button runs cancelOrder.
    if(s.showCancelDialog) AlertDialog(
        onDismissRequest={vm.set{it.copy(showCancelDialog=false)}},
        confirmButton={TextButton(onClick={vm.cancelOrder()},modifier=Modifier.testTag("payment-cancel-confirm")){Text("确认")}},
        dismissButton={TextButton(onClick={vm.set{it.copy(showCancelDialog=false)}}){Text("取消")}},
        title={Text("取消订单")},
        text={Text("取消后订单将关闭，确认取消？")},
    )

}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PaymentMethodSection(
    methods: List<PaymentMethodOption>,
    selectedMethod: String,
    canSwitch: Boolean,
    isEnterpriseVerified: Boolean,
    onSelect: (String) -> Unit,
) {
    val p = LocalGarvoLixPalette.current
    PaperCard(modifier = Modifier.testTag("payment-method-card")) {
        Text("选择支付方式", color = p.ink, style = MaterialTheme.typography.titleMedium)
        Text(
            "个人默认微信小程序支付；企业认证默认对公转账；支付宝暂未开通并隐藏。",
            color = p.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        if (!isEnterpriseVerified) {
            Text("未完成企业认证：不显示对公转账入口。", color = p.inkMuted, style = MaterialTheme.typography.labelSmall)
        }
        // 对公转账仅对企业认证可见；支付宝与微信 App 支付不展示
        val displayMethods = methods.filter {
            when (it.method.uppercase()) {
                "BANK_TRANSFER" -> isEnterpriseVerified
                "ALIPAY" -> false
                "WECHAT_APP" -> false
                else -> true
            }
        }
        // The selected method gets the primary button and every other method a secondary one. Both
        // kinds call onSelect with the raw method and are disabled whenever canSwitch is false, so
        // switching is blocked by enablement rather than by hiding.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            displayMethods.forEach { m ->
                if (m.method == selectedMethod) {
                    PrimarySealButton(
                        PaymentRules.methodLabel(m.method),
                        { onSelect(m.method) },
                        Modifier.testTag("payment-method-${m.method}"),
                        enabled = canSwitch,
                    )
                } else {
                    SecondaryPaperButton(
                        PaymentRules.methodLabel(m.method),
                        { onSelect(m.method) },
                        Modifier.testTag("payment-method-${m.method}"),
                        enabled = canSwitch,
                    )
                }
            }
        }
        // The locked notice is driven only by canSwitch, so it appears for any state in which
        // PaymentRules forbids switching.
        if (!canSwitch) {
            Text(
                "订单已支付，不可再切换支付方式。",
                modifier = Modifier.testTag("payment-locked"),
                color = p.sealRedDark,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text(
                "未支付前可切换支付方式；切换不改变订单金额，每次尝试生成独立支付记录。",
                color = p.inkMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
fun PaymentStatusCard(
    orderState: String,
    attemptStatus: String,
    duplicate: Boolean,
    countdownText: String,
    resultNotice: String? = null,
) {
    val p = LocalGarvoLixPalette.current
    PaperCard(modifier = Modifier.testTag("payment-status-banner"), elevated = true) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(
                "订单状态：${PaymentRules.orderStateLabel(orderState)}",
                color = p.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            // Blank text hides the timer entirely. The text equal to "已超时" is drawn in sealRed,
            // and any other countdown in sealRedDark.
            if (countdownText.isNotBlank()) {
                Text(
                    countdownText,
                    color = if (countdownText == "已超时") p.sealRed else p.sealRedDark,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.testTag("payment-countdown"),
                )
            }
        }
        // An empty attempt status, as when no attempt exists, omits this line.
        if (attemptStatus.isNotBlank()) {
            Text(
                "支付尝试：${PaymentRules.attemptStatusLabel(attemptStatus)}",
                color = p.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The duplicate flag comes straight from the view model's state. This card only displays
        // the notice and takes no action itself.
        if (duplicate) {
            HintPanel(
                "检测到重复支付：保留一笔有效支付，其余按规则原路退回（模拟），不会重复开通权益。",
                modifier = Modifier.testTag("payment-duplicate-banner"),
                warm = true,
            )
        }
        // A null notice draws nothing, and the default argument is null.
        if (resultNotice != null) HintPanel(resultNotice)
        Text("无真实资金/真实扣款；生产支付未开通。", color = p.inkMuted, style = MaterialTheme.typography.labelSmall)
    }
}

/** 收款主体、开户行、账号、金额、唯一汇款备注、付款期限、客服；复制账号/汇款备注。 */
@Composable
fun PaymentBankTransferInfoCard(
    info: BankTransferDetail?,
    attemptStatus: String,
    onCopyAccount: () -> Unit,
    onCopyRemark: () -> Unit,
) {
    val p = LocalGarvoLixPalette.current
    PaperCard(modifier = Modifier.testTag("payment-bank-panel")) {
        Text("对公转账信息", color = p.ink, style = MaterialTheme.typography.titleMedium)
        Text(
            "对公转账仅支持企业认证用户；到账以财务核对银行流水后确认，页面不显示“已到账”。",
            color = p.sealRedDark,
            style = MaterialTheme.typography.bodySmall,
        )
        // Null details replace the whole field list with a pending-configuration note. The copy
        // buttons are not shown in that case, while the two closing notices still are.
        if (info == null) {
            Text("对公转账信息待 server 配置（当前未开通）。", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
        } else {
            // A blank payee name shows a dash.
            FieldRow("收款主体", info.payeeName.ifBlank { "—" })
            // A bank name that is null or blank falls back to a contact-support text.
            FieldRow("开户银行", info.bankName?.takeIf { it.isNotBlank() } ?: "未配置（请联系客服）")
            // The account text is produced by PaymentRules.bankAccountDisplay from the whole
            // detail object, not from one field.
            FieldRow("银行账号", PaymentRules.bankAccountDisplay(info))
            // The amount is held in cents and formatted as yuan by CommercialRules.
            FieldRow("订单金额", CommercialRules.formatCentsYuan(info.amountCents))
            FieldRow("唯一汇款备注", info.remark.takeIf { it.isNotBlank() } ?: "—")
            // The deadline comes from the server value, and the five-working-day suffix is
            // appended as fixed text.
            FieldRow("付款期限", "${PaymentRules.formatDateTime(info.deadlineAt)}（5 个工作日内）")
            // The support row is omitted when the contact is null or blank.
            info.supportContact?.takeIf { it.isNotBlank() }?.let { FieldRow("客服联系", it) }
            // The warning is added below the fields, which are still listed, whenever the server
            // reports configured as false.
            if (!info.configured) {
                HintPanel(
                    "对公收款信息尚未配置（server configured=false）：不展示/不伪造真实银行账号。",
                    warm = true,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                SecondaryPaperButton("复制银行账号", onCopyAccount, Modifier.testTag("payment-copy-account"))
                SecondaryPaperButton("复制汇款备注", onCopyRemark, Modifier.testTag("payment-copy-remark"))
            }
            // The status line appears only for statuses that PaymentRules treats as bank-transfer
            // statuses.
            if (PaymentRules.isBankTransferStatus(attemptStatus)) {
                Text(
                    "当前：${PaymentRules.attemptStatusLabel(attemptStatus)}",
                    color = p.sealRed,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.testTag("payment-bank-status"),
                )
            }
        }
        Text(
            "「标记已转账/上传回单」仅作辅助，不能直接视为支付成功；需财务核对银行实际入账后确认。",
            color = p.inkMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            "订单保留 5 个工作日；到账后 1 个工作日内财务确认；不显示“已到账”。",
            color = p.inkMuted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Fetches the platform ClipboardManager through a cast of the system service. The label becomes
 * the clip's description, and only the text is pasted.
 */
private fun copyToClipboard(ctx: android.content.Context, label: String, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
}

@Composable
private fun ParagraphText(text: String) {
    val p = LocalGarvoLixPalette.current
    Text(text, color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
}
