/*
 * Renders the billing settings screen: compliance notices, bound payment methods, binding a new
 * method through channel authorization, choosing a service tier and placing an order, and a list
 * of orders with pay, invoice and refund actions. Data comes from BillingSettingsViewModel's state
 * flow, collected with lifecycle awareness and read as one snapshot per composition. Buttons
 * either call view model methods directly or set a local remembered value that opens a
 * confirmation dialog. Each dialog's confirm button clears that value before calling the view
 * model. The view model reloads on every resume, and a non-blank created order id is consumed and
 * forwarded to the payment callback. The trailing functions read or assign a single MutableState
 * holder each.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.data.BillingOrder
import com.garvolix.app.data.CommercialCopy
import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.PaymentMethodView
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.FieldRow
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.components.SubpageHeader
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * onOpenInvoiceCenter serves both the invoice-center button and each order's invoice button;
 * onOpenPayment receives an order id, either from an order's pay button or from the created-order
 * effect.
 */
@Composable
fun BillingSettingsScreen(
    onBack: () -> Unit,
    onOpenInvoiceCenter: () -> Unit = {},
    onOpenPayment: (String) -> Unit = {},
) {
    // viewModel() returns the instance already scoped to the current owner, so the initializer
    // builds a new view model on Graph.commercialRepo only when none exists yet.
    val vm: BillingSettingsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { BillingSettingsViewModel(Graph.commercialRepo) }
        }
    )
    // The State object is kept, not only delegated, because PaymentMethodRow receives it and reads
    // it itself; s below is the delegated value this composable reads.
    val state = vm.state.collectAsStateWithLifecycle()
    val s by state
    val p = LocalGarvoLixPalette.current
    // A non-null value opens the authorization dialog and holds the channel captured when the bind
    // button was pressed, so the dialog keeps that channel even if the selected channel changes
    // while it is open.
    var pendingBindChannel by remember { mutableStateOf<String?>(null) }
    // Small password-free pay opt-in for the bind dialog; the bind button resets it to false, so
    // an earlier choice does not carry over.
    var bindSmallAutoPay by remember { mutableStateOf(false) }
    // Held as a raw MutableState so the same holder can be passed to PaymentMethodRow; the
    // delegate on the next line reads and writes that same holder here, and a non-null value opens
    // the unbind dialog.
    val pendingDeleteMethodState = remember { mutableStateOf<PaymentMethodView?>(null) }
    var pendingDeleteMethod by pendingDeleteMethodState
    // The checkout dialog flag and the two consent boxes below it; the order button resets both
    // consents to false every time it opens the dialog.
    var showCheckoutDialog by remember { mutableStateOf(false) }
    var agreeService by remember { mutableStateOf(false) }
    var agreeRefund by remember { mutableStateOf(false) }
    // A non-null order opens the refund dialog for that order.
    var pendingRefundOrder by remember { mutableStateOf<BillingOrder?>(null) }
    // Remembered once for the screen, not reset when a refund dialog opens, so a reason edited for
    // one order is prefilled for the next.
    var refundReason by remember { mutableStateOf("协商取消 / 未完成确认") }

    // Runs on every ON_RESUME, including the first display and every return from the payment or
    // invoice pages, so the state is refreshed after those flows.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }

    // A freshly created order is handed over to the payment page once.
    LaunchedEffect(s.createdOrderId) {
        val id = s.createdOrderId
        // A blank id means there is nothing to hand over, so runs of the effect with a blank key
        // do not navigate; consumeCreatedOrder is called before onOpenPayment.
        if (id.isNotBlank()) {
            vm.consumeCreatedOrder()
            onOpenPayment(id)
        }
    }

    // While the view model has no tiers, for example during the first load or after an error, the
    // reference tiers from CommercialCopy are shown and used for checkout instead.
    val displayTiers = s.tiers.ifEmpty { CommercialCopy.DEFAULT_REFERENCE_TIERS }
    // Matching is by resolvedKey; when selectedTierKey matches no displayed tier, the first one is
    // treated as selected. Example: keys A, B, C with selectedTierKey blank give A, which is both
    // checked in the list and priced in the checkout dialog.
    val selectedTier = displayTiers.firstOrNull { it.resolvedKey() == s.selectedTierKey } ?: displayTiers.first()

    // The Scaffold insets are applied before the scroll modifier and the 16 dp padding after it,
    // so the padding scrolls with the content.
    Scaffold(containerColor = p.bg) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(p.bg)
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SubpageHeader("支付设置与服务费账单", onBack)

            PaperCard(Modifier.testTag("billing-compliance-card"), true) {
                Text(
                    "服务费仅用于平台技术服务，不含协议标的款。",
                    color = p.ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "当前支付渠道：" + CommercialRules.channelLabel(s.selectedChannel),
                    color = p.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // A message is shown as a plain hint; an error box offers a retry that calls load
            // again.
            s.message?.let { HintPanel(it) }
            s.error?.let { ErrorBox(it, { vm.load() }) }

            // The disabled-service and unavailable-payment notices are independent and can both
            // appear; nothing else on this screen reads either flag.
            if (s.serviceState == CommercialRules.CommercialServiceState.DISABLED) {
                HintPanel(
                    "支付/账单服务未开通（当前环境暂不可用）；不提供可支付或可开票能力。",
                    true,
                    Modifier.testTag("billing-service-disabled"),
                )
            }
            if (s.paymentUnavailable) {
                HintPanel(
                    "支付渠道未配置：支付/退款服务暂不可用；不展示可支付/已支付假状态。",
                    true,
                    Modifier.testTag("billing-payment-unavailable"),
                )
            }

            SecondaryPaperButton(
                "发票抬头与数电票中心 →",
                onOpenInvoiceCenter,
                Modifier.testTag("billing-open-invoice-center"),
            )

            // The spinner shows only while loading with no tiers and no orders yet; reloads with
            // data present keep the content without it. The cards below still render meanwhile,
            // using the reference tiers.
            if (s.loading && s.tiers.isEmpty() && s.orders.isEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(color = p.sealRed)
                }
            }

            PaperCard(Modifier.testTag("billing-payment-methods-card")) {
                Text("已绑定支付方式", color = p.ink, style = MaterialTheme.typography.titleSmall)
                if (s.paymentMethods.isEmpty()) {
                    Text("暂无已授权的支付方式", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
                }
                // Each method gets its row and a button that makes its channel the selected one,
                // which then drives the bind button label and the channel shown at checkout.
                s.paymentMethods.forEach { method ->
                    PaymentMethodRow(method, p, vm, state, pendingDeleteMethodState)
                    TextButton(onClick = { vm.selectChannel(method.channel) }) { Text("设为支付渠道") }
                }
            }

            PaperCard(Modifier.testTag("billing-add-method-card")) {
                Text("新增支付方式", color = p.ink, style = MaterialTheme.typography.titleSmall)
                Text(
                    "通过渠道授权绑定，不在 App 内录入卡号或密码。",
                    color = p.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Binding always targets the currently selected channel.
                SecondaryPaperButton("授权绑定" + CommercialRules.channelLabel(s.selectedChannel), {
                    bindSmallAutoPay = false
                    pendingBindChannel = s.selectedChannel
                })
            }

            PaperCard(Modifier.testTag("billing-tiers-card")) {
                Text("服务档位", color = p.ink, style = MaterialTheme.typography.titleSmall)
                displayTiers.forEach { tier ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Used as a single-choice control: checked comes from selectedTier, and
                        // any tap, whether checking or unchecking, selects this tier's key, so the
                        // selected tier cannot be cleared.
                        Checkbox(
                            checked = tier.resolvedKey() == selectedTier.resolvedKey(),
                            onCheckedChange = { vm.selectTier(tier.resolvedKey()) },
                        )
                        Text(
                            tier.resolvedName() + " · " + CommercialRules.formatCentsYuan(tier.resolvedPriceCents()),
                            color = p.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Opens checkout with both consents cleared, so every order needs both boxes
                // ticked again.
                SecondaryPaperButton("确认并下单", {
                    agreeService = false
                    agreeRefund = false
                    showCheckoutDialog = true
                })
            }

            PaperCard(Modifier.testTag("billing-orders-card")) {
                Text("服务费订单", color = p.ink, style = MaterialTheme.typography.titleSmall)
                if (s.orders.isEmpty()) {
                    Text("暂无订单", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
                }
                s.orders.forEach { order ->
                    val orderNo = order.orderNo.ifBlank { order.id }
                    Text(
                        "订单 $orderNo（${CommercialRules.formatCentsYuan(order.amountCents)}）",
                        color = p.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Pay opens the payment page for the order, while confirm-pay calls
                        // payOrder without leaving this screen; every order shows all four
                        // actions, as no order status is checked here.
                        TextButton(onClick = { onOpenPayment(order.id) }) { Text("去支付") }
                        TextButton(onClick = { vm.payOrder(order.id) }) { Text("确认支付") }
                        TextButton(onClick = { onOpenInvoiceCenter() }) { Text("开票") }
                        TextButton(onClick = { pendingRefundOrder = order }) { Text("申请退款") }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
        }
    }

    pendingBindChannel?.let { channel ->
        val (willGet, willNotGet, flow) = CommercialRules.channelAuthDescription(channel)
        // Confirm copies the opt-in before clearing the channel, then binds the captured channel;
        // dismiss and cancel only clear the channel and leave the opt-in as it was until the next
        // open.
        AlertDialog(
            onDismissRequest = { pendingBindChannel = null },
            confirmButton = {
                TextButton(onClick = {
                    val smallPay = bindSmallAutoPay
                    pendingBindChannel = null
                    vm.bindPaymentMethod(channel, smallPay)
                }) { Text("确认授权") }
            },
            dismissButton = {
                TextButton(onClick = { pendingBindChannel = null }) { Text("取消") }
            },
            title = { Text(CommercialRules.channelLabel(channel) + " · 渠道授权说明") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("将获得：$willGet", color = p.ink, style = MaterialTheme.typography.bodySmall)
                    Text("不会获得：$willNotGet", color = p.sealRedDark, style = MaterialTheme.typography.bodySmall)
                    Text("授权流程：$flow", color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
                    HorizontalDivider()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = bindSmallAutoPay, onCheckedChange = { bindSmallAutoPay = it })
                        Text(
                            "同时开启小额免密（≤¥50，默认关闭，可随时解绑）",
                            color = p.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(
                        "安全承诺：本平台不在 App 内提供卡号、CVV 或支付密码输入表单。",
                        color = p.inkMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            },
        )
    }

    // The label falls back to channelLabel of the method's channel when the method's own label is
    // blank; confirm captures the id, closes the dialog, then calls deleteMethod.
    pendingDeleteMethod?.let { method ->
        AlertDialog(
            onDismissRequest = { pendingDeleteMethod = null },
            confirmButton = {
                TextButton(onClick = {
                    val id = method.id
                    pendingDeleteMethod = null
                    vm.deleteMethod(id)
                }) { Text("确认解绑") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeleteMethod = null }) { Text("取消") }
            },
            title = { Text("解绑支付方式") },
            text = {
                val label = method.channelLabel.ifBlank { CommercialRules.channelLabel(method.channel) }
                Text("确认解绑「$label（${method.resolvedDisplay()}）」？解绑后将同步解除小额免密，不影响历史订单与退款。")
            },
        )
    }

    if (showCheckoutDialog) {
        // Confirm is enabled only with both consents ticked and no operation busy; the order is
        // created with createTestOrder(false), and this screen moves to the payment page only
        // through the createdOrderId effect.
        AlertDialog(
            onDismissRequest = { showCheckoutDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCheckoutDialog = false
                        vm.createTestOrder(false)
                    },
                    enabled = agreeService && agreeRefund && !s.busy,
                ) { Text("确认下单") }
            },
            dismissButton = {
                TextButton(onClick = { showCheckoutDialog = false }) { Text("取消") }
            },
            title = { Text("确认服务费订单") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The tier shown and priced here is selectedTier, which may come from the
                    // reference list when the view model has none.
                    FieldRow("服务档位", selectedTier.resolvedName())
                    FieldRow("应付服务费", CommercialRules.formatCentsYuan(selectedTier.resolvedPriceCents()))
                    FieldRow("支付渠道", CommercialRules.channelLabel(s.selectedChannel))
                    // retentionDays of the selected tier fills the storage period in the
                    // included-services line.
                    Text(
                        "包含服务：AI 拟稿、条款确认、防篡改校验与 ${selectedTier.retentionDays} 天加密保管（不含协议标的款）。",
                        color = p.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The extra note appears only when the channel string equals WECHAT exactly.
                    if (s.selectedChannel == "WECHAT") {
                        Text(
                            "微信支付：仅支付渠道，不参与邀请/通知/签署",
                            color = p.sealRedDark,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    HorizontalDivider()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = agreeService, onCheckedChange = { agreeService = it })
                        Text(
                            "我已阅读并同意《平台技术服务协议》",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = agreeRefund, onCheckedChange = { agreeRefund = it })
                        Text(
                            "我已阅读并同意《支付与退款规则（支付确认后 72 小时内可申请退款，需财务审批；不承诺自动退款/即时到账）》",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }

    // Confirm captures the order id and the current reason before clearing the pending order, so
    // the call gets the values the user saw.
    pendingRefundOrder?.let { order ->
        AlertDialog(
            onDismissRequest = { pendingRefundOrder = null },
            confirmButton = {
                TextButton(onClick = {
                    val id = order.id
                    val r = refundReason
                    pendingRefundOrder = null
                    vm.refundOrder(id, r)
                }) { Text("提交退款申请") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRefundOrder = null }) { Text("取消") }
            },
            title = { Text("申请退款") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Same number fallback as in the order list.
                    val orderNo = order.orderNo.ifBlank { order.id }
                    Text(
                        "订单 $orderNo（${CommercialRules.formatCentsYuan(order.amountCents)}）退款申请需财务审批，不承诺自动退款/即时到账。若该订单已开具数电票，系统将先红冲；模拟环境不产生真实资金退回，生产未接真实支付时退款服务未开通。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Edits write the shared refundReason directly, which is why the text persists
                    // between refund dialogs.
                    OutlinedTextField(
                        value = refundReason,
                        onValueChange = { refundReason = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("退款原因") },
                    )
                }
            },
        )
    }
}

// Read and write helpers for the pieces of state held by BillingSettingsScreen.

internal fun getBillingSettingsUiState(state: State<BillingSettingsUiState>): BillingSettingsUiState {
    // Returns the current snapshot; called outside composition, the read registers no
    // recomposition dependency.
    return state.value
}

internal fun setPendingBindChannel(pendingBindChannel: MutableState<String>, channel: String) {
    // Assigning value notifies every composable that read this holder, so each setter here
    // triggers recomposition of its readers.
    pendingBindChannel.value = channel
}

private fun getPendingBindChannel(pendingBindChannel: MutableState<String>): String {
    // Each getter returns the holder's current value; when read during composition the caller
    // recomposes on later changes.
    return pendingBindChannel.value
}

private fun getBindSmallAutoPay(bindSmallAutoPay: MutableState<Boolean>): Boolean {
    return bindSmallAutoPay.value
}

internal fun setBindSmallAutoPay(bindSmallAutoPay: MutableState<Boolean>, value: Boolean) {
    // Assigns the small password-free pay opt-in directly, without the reset to false that the
    // bind button performs.
    bindSmallAutoPay.value = value
}

private fun getPendingDeleteMethod(pendingDeleteMethod: MutableState<PaymentMethodView>): PaymentMethodView {
    return pendingDeleteMethod.value
}

internal fun setPendingDeleteMethod(pendingDeleteMethod: MutableState<PaymentMethodView>, view: PaymentMethodView) {
    // Stores the method to unbind; the holder type here is non-null, so it cannot express a closed
    // dialog.
    pendingDeleteMethod.value = view
}

private fun getShowCheckoutDialog(showCheckoutDialog: MutableState<Boolean>): Boolean {
    return showCheckoutDialog.value
}

internal fun setShowCheckoutDialog(showCheckoutDialog: MutableState<Boolean>, value: Boolean) {
    // Sets the checkout dialog flag alone, leaving both consent values as they are.
    showCheckoutDialog.value = value
}

private fun getAgreeService(agreeService: MutableState<Boolean>): Boolean {
    return agreeService.value
}

internal fun setAgreeService(agreeService: MutableState<Boolean>, value: Boolean) {
    agreeService.value = value
}

private fun getAgreeRefund(agreeRefund: MutableState<Boolean>): Boolean {
    return agreeRefund.value
}

internal fun setAgreeRefund(agreeRefund: MutableState<Boolean>, value: Boolean) {
    // Assigns the refund-rules consent; the screen's confirm button requires it together with the
    // service consent.
    agreeRefund.value = value
}

private fun getPendingRefundOrder(pendingRefundOrder: MutableState<BillingOrder>): BillingOrder {
    return pendingRefundOrder.value
}

internal fun setPendingRefundOrder(pendingRefundOrder: MutableState<BillingOrder>, order: BillingOrder) {
    // Stores the order that refund actions would target.
    pendingRefundOrder.value = order
}

private fun getRefundReason(refundReason: MutableState<String>): String {
    return refundReason.value
}

internal fun setRefundReason(refundReason: MutableState<String>, reason: String) {
    // Replaces the refund reason with the given text.
    refundReason.value = reason
}
