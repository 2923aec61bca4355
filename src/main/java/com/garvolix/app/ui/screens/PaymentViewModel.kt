/*
 * Holds the payment screen's state for one order in a single state flow and changes it only
 * through copy-based updates. Loading fetches order detail and payment options, then builds the
 * visible methods, the current attempt and the countdown. If the server says the payment endpoints
 * are missing, it switches to a legacy mode built from the order list, and later actions check the
 * fallbackLegacy flag to pick their path. User actions (select, start, switch, simulate, transfer,
 * cancel, refund, invoice) set busy while their repository call runs, then write back a notice or
 * an error.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.Graph
import com.garvolix.app.data.AppException
import com.garvolix.app.data.CreateInvoiceApplicationBody
import com.garvolix.app.data.MarkTransferredRequest
import com.garvolix.app.data.PaymentMethodOption
import com.garvolix.app.data.PaymentOrderSummary
import com.garvolix.app.data.PaymentRules
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 支付页 ViewModel：订单、支付方式、支付尝试、对公转账、退款与发票。
 *
 * 支付状态以 server 返回为准；倒计时只用于展示「待支付」状态。
 */
class PaymentViewModel(
    private val orderId: String,
    enterpriseVerified: Boolean,
) : ViewModel() {

    /**
     * Single source of truth for the screen; enterpriseVerified is seeded here and later read back
     * from state, never from the constructor argument again.
     */
    private val _state = MutableStateFlow(PaymentUiState(enterpriseVerified = enterpriseVerified))
    /**
     * Read-only view for the UI; all writes go through _state.update so concurrent coroutines
     * never overwrite each other's field changes with stale snapshots.
     */
    val state: StateFlow<PaymentUiState> = _state.asStateFlow()

    /**
     * Loading starts as soon as the ViewModel is built, so the first collected state already has
     * loading set while the order is still null.
     */
    init {
        load()
    }

    /**
     * Applies any caller-supplied transform atomically through update; no validation is done here,
     * so the action methods below must check whatever fields the transform sets.
     */
    fun set(block: (PaymentUiState) -> PaymentUiState) {
        _state.update(block)
    }

    /**
     * Passing showSpinner = false refreshes in place, as the action methods do after a server
     * change, without blanking the screen.
     */
    fun load(showSpinner: Boolean = true) {
        viewModelScope.launch {
            // The spinner shows only on the first load: once an order is held, a reload keeps it
            // visible and only clears the old error.
            _state.update { it.copy(loading = showSpinner && it.order == null, error = null) }
            // Detail and options are fetched one after the other in the same coroutine, and both
            // results are inspected before any state is written.
            val detail = Graph.commercialRepo.getPaymentOrderDetail(orderId)
            val options = Graph.commercialRepo.getPaymentOptions(orderId)

            // Detail's failure takes priority; the options failure is used only when detail did
            // not fail with an AppException. A failure of another exception type leaves appEx
            // null, so the matching result is just treated as absent below.
            val appEx = detail.exceptionOrNull() as? AppException ?: options.exceptionOrNull() as? AppException
            // A missing-endpoint code from either call switches the whole screen to legacy mode
            // instead of showing an error.
            if (appEx != null && PaymentRules.isPaymentEndpointMissing(appEx.code, appEx.errorCode)) {
                loadLegacyFallback(showSpinner = false)
                return@launch
            }
            if (appEx != null) {
                _state.update { it.copy(loading = false, error = PaymentRules.errorMessage(appEx.code, appEx.errorCode, appEx.message)) }
                return@launch
            }

            val d = detail.getOrNull()
            val o = options.getOrNull()
            // Detail's order wins; the order embedded in the options response is used only when
            // detail has none.
            val serverOrder = d?.order ?: o?.order

            val methods = o?.methods.orEmpty()
            // Visibility and the default both depend on enterprise verification, e.g. the bank
            // transfer option can be filtered or disabled for unverified users by PaymentRules.
            val enabledMethods = PaymentRules.visibleMethods(methods, _state.value.enterpriseVerified)
            val defaultMethod = PaymentRules.defaultMethod(methods, _state.value.enterpriseVerified)

            // An inactive latest attempt is dropped, and an attempt already held in state is then
            // cleared. Without a latest attempt from the server, the held attempt is kept.
            val attempt = d?.latestAttempt?.takeIf { PaymentRules.isAttemptActive(it.status) }
            // 无过期时间时按下单后 15 分钟推算
            val expiresAt = serverOrder?.expiresAt ?: attempt?.expiresAt
                ?: derivedExpiresAt(serverOrder)

            _state.update {
                // The user's earlier selection survives a reload only while it is still listed and
                // enabled; otherwise the rule-chosen default replaces it. attemptStatus keeps the
                // raw server status, even for an attempt that was dropped as inactive, so the UI
                // can still show it.
                it.copy(
                    loading = false,
                    order = serverOrder,
                    methods = enabledMethods,
                    selectedMethod = if (enabledMethods.any { m -> m.method == it.selectedMethod && m.enabled }) it.selectedMethod else defaultMethod,
                    attempt = if (d?.latestAttempt != null) attempt else it.attempt,
                    bankTransfer = o?.bankTransfer,
                    attemptStatus = d?.latestAttempt?.status ?: it.attemptStatus,
                    countdownMs = countdownFrom(expiresAt),
                    error = null,
                )
            }
        }
    }

    /** 支付服务端点未上线时的回退：从订单列表中找到该订单，展示并走 dev 模拟支付。 */
    private suspend fun loadLegacyFallback(showSpinner: Boolean) {
        // A failed list call and an order missing from the list are handled the same way, by the
        // error branch below.
        val orders = Graph.commercialRepo.listOrders()
        val order = orders.getOrNull()?.firstOrNull { it.id == orderId }
        if (order == null) {
            _state.update {
                it.copy(
                    loading = false,
                    fallbackLegacy = true,
                    error = "订单不存在或支付服务端接口暂未上线（dev 回退失败）",
                )
            }
            return
        }
        // The normalized state decides whether the only enabled legacy method, the mini program
        // one, can be used.
        val resolved = PaymentRules.normalizeOrderState(order.status)
        val legacyMethods = listOf(
            PaymentMethodOption(method = "WECHAT_MINI_PROGRAM", enabled = resolved == "PENDING_PAYMENT"),
            PaymentMethodOption(method = "BANK_TRANSFER", enabled = false, reason = "server_contract_pending"),
            PaymentMethodOption(method = "ALIPAY", enabled = false, reason = "not_opened"),
            PaymentMethodOption(method = "WECHAT_APP", enabled = false, reason = "not_opened"),
        )
        // A createdAt that cannot be parsed gives a null expiry, and the countdown below then
        // becomes -1 (hidden).
        val createdMillis = PaymentRules.parseIsoMillis(order.createdAt)
        // 下单后 15 分钟过期
        val expiresAt = createdMillis?.let(PaymentRules::onlineExpiresAt)
        // Legacy mode forces the mini program selection regardless of any earlier choice. The
        // summary is rebuilt from the list entry with paymentState set to the normalized value.
        _state.update {
            it.copy(
                loading = false,
                fallbackLegacy = true,
                order = PaymentOrderSummary(
                    id = order.id,
                    orderNo = order.orderNo,
                    tierKey = order.tierKey,
                    tierName = order.tierName,
                    amountCents = order.amountCents,
                    status = order.status,
                    paymentState = resolved,
                    paidAt = order.paidAt,
                    createdAt = order.createdAt,
                ),
                methods = PaymentRules.visibleMethods(legacyMethods, it.enterpriseVerified),
                selectedMethod = "WECHAT_MINI_PROGRAM",
                countdownMs = if (resolved == "PENDING_PAYMENT" && expiresAt != null) expiresAt - System.currentTimeMillis() else -1,
                error = null,
                message = "支付服务端第一阶段接口尚未在当前环境上线：已回退既有 dev 模拟支付；对公转账待 server 配置。",
            )
        }
    }

    /**
     * Returns the milliseconds left, which can be negative once past expiry; -1 means no usable
     * expiry. E.g. expiry at 1,000,000 ms and now 999,000 gives 1,000.
     */
    private fun countdownFrom(expiresAtIso: String?): Long {
        val expiresMs = PaymentRules.parseIsoMillis(expiresAtIso) ?: return -1
        return expiresMs - System.currentTimeMillis()
    }

    /** An order without its own expiry expires 15 minutes after it was created (ISO time, or null). */
    private fun derivedExpiresAt(order: PaymentOrderSummary?): String? =
        PaymentRules.parseIsoMillis(order?.createdAt)?.let { Instant.ofEpochMilli(PaymentRules.onlineExpiresAt(it)).toString() }

    /**
     * Meant to be called repeatedly by the UI. Unlike load, it prefers the attempt's expiry over
     * the order's.
     */
    fun tickCountdown() {
        val s = _state.value
        // Only orders whose resolved state is PENDING_PAYMENT count down; any other state leaves
        // countdownMs as it is.
        if (s.order?.resolvedState() != "PENDING_PAYMENT") return
        val expiresAt = s.attempt?.expiresAt ?: s.order?.expiresAt
            ?: derivedExpiresAt(s.order)
        if (expiresAt.isNullOrBlank()) return
        val ms = countdownFrom(expiresAt)
        // Expiry is marked once, on the first tick that crosses zero. E.g. countdownMs 3,000 and
        // ms -200 sets EXPIRED and 0; later ticks see countdownMs 0, skip this branch, and the ms
        // > 0 check leaves state unchanged. A countdown that was already -1 is never flipped to
        // EXPIRED.
        if (ms <= 0 && s.countdownMs > 0) {
            // 倒计时归零仅展示过期状态，不改动 paymentState。
            _state.update { it.copy(attemptStatus = "EXPIRED", countdownMs = 0) }
            return
        }
        if (ms > 0) {
            _state.update { it.copy(countdownMs = ms) }
        }
    }

    fun selectMethod(method: String) {
        val s = _state.value
        // With no order loaded the state passes as an empty string, so PaymentRules decides
        // whether switching is allowed then.
        if (!PaymentRules.canSwitch(s.order?.resolvedState() ?: "", s.attemptStatus)) {
            _state.update { it.copy(error = "订单已支付，不可再切换支付方式。") }
            return
        }
        // A method missing from the visible list yields null and falls through to a plain
        // selection with no error.
        val normalized = s.methods.firstOrNull { it.method == method }
        // A disabled method is still stored as selected, and its reason only picks the error text;
        // startAttempt re-checks it later.
        if (normalized != null && !normalized.enabled) {
            _state.update {
                it.copy(
                    selectedMethod = method,
                    error = when (normalized.reason) {
                        "enterprise_certification_required" -> "对公转账仅限企业认证用户"
                        else -> "在线支付暂未开通（server 未配置支付渠道）。"
                    },
                )
            }
            // 选择保留为当前方式，具体创建时再判定。
            return
        }
        _state.update { it.copy(selectedMethod = method, error = null) }
    }

    /**
     * Switching only changes the method of an active server attempt; without one, or in legacy
     * mode, it hands off to startAttempt, which runs its own payability checks.
     */
    fun applyMethodSwitch() {
        val s = _state.value
        val activeAttempt = s.attempt?.takeIf { PaymentRules.isAttemptActive(it.status) }
        if (activeAttempt == null || s.fallbackLegacy) {
            // 无活动 attempt（或 legacy）：相当于重新创建 attempt，同样守订单状态机，不直发 /pay。
            startAttempt()
            return
        }
        if (!PaymentRules.canSwitch(s.order?.resolvedState() ?: "", activeAttempt.status)) {
            _state.update { it.copy(error = "订单已支付，不可再切换支付方式。") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            // The method sent is the one in the snapshot taken at call time, so a selection made
            // while this request runs is not sent.
            val switched = Graph.commercialRepo
                .switchPaymentMethod(activeAttempt.id, s.selectedMethod)
            switched
                .onSuccess { res ->
                    _state.update {
                        it.copy(
                            busy = false,
                            attempt = res.attempt,
                            attemptStatus = res.attempt?.status ?: "",
                            countdownMs = countdownFrom(res.attempt?.expiresAt),
                            message = "已切换为${PaymentRules.methodLabel(s.selectedMethod)}；切换不改变订单金额。",
                        )
                    }
                }
                .onFailure {
                    // On failure the existing attempt and countdown stay untouched; only busy and
                    // error change.
                    _state.update { st -> st.copy(busy = false, error = paymentError(it)) }
                }
        }
    }

    /**
     * 创建支付尝试；客户端不在这里标记支付成功。
     */
    fun startAttempt() {
        val s = _state.value
        // Checks run in order: payability first, then the enterprise rule for bank transfer, then
        // legacy mode, so legacy users can still see the first two errors.
        if (!PaymentRules.canPay(s.order?.resolvedState() ?: "", s.attemptStatus)) {
            _state.update { it.copy(error = "订单当前不可支付（可能已支付或已关闭）") }
            return
        }
        if (s.selectedMethod == "BANK_TRANSFER" && !s.enterpriseVerified) {
            _state.update { it.copy(error = "对公转账仅限企业认证用户") }
            return
        }
        if (s.fallbackLegacy) {
            // legacy 回退：不做真实模拟支付/外部跳转，提示只能走原有 dev 模拟支付按钮。
            _state.update {
                it.copy(message = "当前环境支付接口未上线：请直接使用「模拟支付成功（legacy dev）」按钮。")
            }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            // The attempt's status and expiry from the response replace the held ones, and a null
            // attempt resets attemptStatus to empty and the countdown to -1.
            val created = Graph.commercialRepo.createPaymentAttempt(orderId, s.selectedMethod)
            created
                .onSuccess { res ->
                    _state.update {
                        it.copy(
                            busy = false,
                            attempt = res.attempt,
                            attemptStatus = res.attempt?.status ?: "",
                            countdownMs = countdownFrom(res.attempt?.expiresAt),
                            message = if (s.selectedMethod == "BANK_TRANSFER") {
                                "已创建对公转账尝试，请按时完成转账并登记（仅辅助，需财务确认）"
                            } else {
                                "已创建在线支付尝试（dev/simulated 模拟桩）；请在倒计时内完成模拟支付"
                            },
                        )
                    }
                }
                .onFailure {
                    // A missing endpoint here flips legacy mode on mid-session, so the next
                    // startAttempt call takes the legacy message branch.
                    if (it is AppException && PaymentRules.isPaymentEndpointMissing(it.code, it.errorCode)) {
                        // 支付端点未上线：切到 legacy 回退。
                        _state.update { st ->
                            st.copy(busy = false, fallbackLegacy = true)
                        }
                        // loadLegacyFallback suspends, so it runs inside this coroutine after
                        // busy is cleared. It rebuilds the order and methods for legacy
                        // mode.
                        this@PaymentViewModel.loadLegacyFallback(showSpinner = false)
                    } else {
                        _state.update { st -> st.copy(busy = false, error = paymentError(it)) }
                    }
                }
        }
    }

    /**
     * dev/simulated 模拟回调（不是真实支付成功）；完成后重新从 server 加载状态。
     */
    fun simulateOnline(resultSuccess: Boolean) {
        // Legacy mode has its own path: a simulated failure only posts a message with no server
        // call, and a success calls the legacy pay endpoint.
        val s = _state.value
        if (s.fallbackLegacy) {
            if (!resultSuccess) {
                _state.update { it.copy(message = "已模拟支付失败（legacy dev）；可重新发起。") }
                return
            }
            // legacy 模拟成功：走既有 dev 支付接口，不是真实充值。
            viewModelScope.launch {
                // The order is marked PAID locally right after payOrder succeeds, and load then
                // overwrites it with the server's view; load runs after both success and failure.
                _state.update { it.copy(busy = true, error = null) }
                Graph.commercialRepo.payOrder(orderId)
                    .onSuccess {
                        _state.update { st ->
                            st.copy(
                                busy = false,
                                order = st.order?.copy(paymentState = "PAID"),
                                attemptStatus = "SUCCEEDED",
                                countdownMs = -1,
                                resultNotice = "模拟支付完成（legacy dev/simulated，无真实资金）；权益以 server 确认结果为准。",
                            )
                        }
                    }
                    .onFailure { _state.update { st -> st.copy(busy = false, error = paymentError(it)) } }
                // 刷新服务端状态
                load(showSpinner = false)
            }
            return
        }
        // run returns from simulateOnline itself, so no coroutine is launched without an attempt.
        val attempt = s.attempt ?: run {
            _state.update { it.copy(error = "请先创建支付尝试") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            val callback = Graph.commercialRepo.simulatePaymentCallback(
                attemptId = attempt.id,
                orderToken = attempt.orderToken,
                success = resultSuccess,
            )
            callback
                .onSuccess { res ->
                    val newState = res.order?.paymentState ?: s.order?.paymentState ?: ""
                    _state.update {
                        it.copy(
                            busy = false,
                            attempt = res.attempt ?: it.attempt,
                            attemptStatus = res.attempt?.status ?: it.attemptStatus,
                            order = it.order?.copy(paymentState = newState),
                            duplicate = res.duplicate,
                            duplicateRefundId = res.duplicateRefundId,
                            resultNotice = PaymentRules.resultNotice(newState, res.attempt?.status ?: "", res.duplicate),
                            countdownMs = -1,
                        )
                    }
                }
                .onFailure {
                    _state.update { st -> st.copy(busy = false, error = paymentError(it)) }
                }
            // The reload runs after both outcomes, so the screen ends up with whatever the server
            // reports, not the local guess above.
            load(showSpinner = false)
        }
    }

    /** 对公转账“已转账 - 待确认”辅助登记；仍等待财务手动确认收款，不声称即时到账。 */
    fun submitTransferred() {
        val s = _state.value
        val attempt = s.attempt ?: run {
            _state.update { it.copy(error = "请先创建对公转账尝试") }
            return
        }
        // Fields are checked in a fixed order and only the first failure is shown; lengths are
        // measured after trimming, e.g. "  ab " counts as 2 and passes the name check.
        if (s.payerName.trim().length < 2) {
            _state.update { it.copy(error = "请填写付款户名（至少 2 个字）") }
            return
        }
        if (s.payerAccountMasked.trim().length < 4) {
            _state.update { it.copy(error = "请填写付款账号脱敏信息（至少 4 位，勿填完整账号）") }
            return
        }
        if (s.bankSerialNo.trim().length < 4) {
            _state.update { it.copy(error = "请填写银行流水号/回单编号（至少 4 位）") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            // The same trimmed values that passed validation are sent. The amount comes from the
            // loaded order, or 0 when no order is held, and a blank note is sent as null.
            val request = MarkTransferredRequest(
                payerName = s.payerName.trim(),
                payerAccountMasked = s.payerAccountMasked.trim(),
                bankSerialNo = s.bankSerialNo.trim(),
                amountCents = s.order?.amountCents ?: 0,
                receivedAt = Instant.now().toString(),
                remark = s.receiptNote.trim().ifBlank { null },
            )
            // A response without an attempt still moves the status to
            // PENDING_FINANCE_CONFIRMATION, so the UI never shows the transfer as received.
            val marked = Graph.commercialRepo.markBankTransferred(attempt.id, request)
            marked
                .onSuccess { res ->
                    _state.update {
                        it.copy(
                            busy = false,
                            attempt = res.attempt ?: it.attempt,
                            attemptStatus = res.attempt?.status ?: "PENDING_FINANCE_CONFIRMATION",
                            // 辅助登记仍需财务核对。
                            resultNotice = "已登记转账回单（仅辅助）；待财务核对银行实际入账后确认，当前不显示已到账。",
                        )
                    }
                }
                .onFailure {
                    _state.update { st -> st.copy(busy = false, error = paymentError(it)) }
                }
        }
    }

    /**
     * 取消/关闭待支付订单。
     */
    fun cancelOrder() {
        val s = _state.value
        // Legacy mode has no cancel call: the dialog closes and an error explains why.
        if (s.fallbackLegacy) {
            _state.update {
                it.copy(
                    error = "当前环境 server 取消接口未上线；请忽略该待支付订单（dev）。",
                    showCancelDialog = false,
                )
            }
            return
        }
        viewModelScope.launch {
            // The dialog is closed before the request, so a failure is reported through error
            // only.
            _state.update { it.copy(busy = true, error = null, showCancelDialog = false) }
            Graph.commercialRepo.cancelPaymentOrder(orderId)
                .onSuccess { res ->
                    _state.update {
                        it.copy(
                            busy = false,
                            order = it.order?.copy(paymentState = res.order?.paymentState ?: "CLOSED"),
                            resultNotice = "订单已超时关闭；可重新下单（关闭后到账走人工异常处理）。",
                            countdownMs = -1,
                        )
                    }
                }
                .onFailure {
                    _state.update { st -> st.copy(busy = false, error = paymentError(it)) }
                }
        }
    }

    /**
     * 申请退款；退款接口未上线时回退 legacy 退款接口。
     * 申请成功仅代表进入财务审批，不承诺即时到账。
     */
    fun applyRefund(reason: String) {
        // No order-state checks are made here, so the server is relied on to reject refunds that
        // are not allowed.
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, showRefundDialog = false) }
            val res = Graph.commercialRepo.createRefundRequest(orderId, reason)
            res.onSuccess { reqDto ->
                _state.update {
                    it.copy(
                        busy = false,
                        order = it.order?.copy(paymentState = "REFUNDING"),
                        refundRequest = reqDto.refundRequest,
                        resultNotice = "退款申请已提交（status=" + (reqDto.refundRequest?.status ?: "applied")
                            + "）；需财务审批，不承诺自动退款/即时到账。",
                    )
                }
                return@launch
            }
            // The non-AppException case falls through to the generic error at the end of this
            // coroutine.
            val appEx = res.exceptionOrNull() ?: return@launch
            // Only a missing-endpoint AppException retries through the legacy refund call, with
            // the same reason; other failures are shown directly.
            if (appEx is AppException && PaymentRules.isPaymentEndpointMissing(appEx.code, appEx.errorCode)) {
                // 退款申请接口未上线时回退 legacy 退款接口，提示同样不承诺即时到账。
                val legacy = Graph.commercialRepo.refundOrder(orderId, reason)
                legacy.onSuccess {
                    _state.update {
                        it.copy(
                            busy = false,
                            order = it.order?.copy(paymentState = "REFUNDING"),
                            resultNotice = "退款申请已提交（legacy dev）；需财务审批，不承诺即时到账。",
                        )
                    }
                }.onFailure {
                    _state.update { st -> st.copy(busy = false, error = paymentError(it)) }
                }
                return@launch
            }
            _state.update {
                it.copy(busy = false, error = paymentError(appEx))
            }
        }
    }

    /**
     * 发票申请；接口未上线时给出降级说明。
     */
    fun applyInvoice() {
        // Always requests a normal invoice for this order; there is no guard against applying
        // twice.
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            val res = Graph.commercialRepo.createInvoiceApplication(
                CreateInvoiceApplicationBody(orderId = orderId, invoiceType = "normal"),
            )
            res.onSuccess {
                _state.update {
                    it.copy(
                        busy = false,
                        invoiceApplied = true,
                        resultNotice = "发票申请已提交；真实数电票未接入，财务复核后处理，不承诺开票时间。",
                    )
                }
            }.onFailure {
                // An error that is not an AppException skips the missing-endpoint branch and goes
                // to the generic error path.
                val appEx = it as? AppException
                // A missing invoice endpoint still sets invoiceApplied, and it shows a notice
                // instead of an error.
                if (appEx != null && PaymentRules.isPaymentEndpointMissing(appEx.code, appEx.errorCode)) {
                    _state.update {
                        st ->
                        st.copy(
                            busy = false,
                            invoiceApplied = true,
                            resultNotice = "发票申请接口未在当前环境上线（dev）；请到「发票抬头与数电票中心」使用模拟数电票，真实开票未接入。",
                        )
                    }
                } else {
                    _state.update { st -> st.copy(busy = false, error = paymentError(it)) }
                }
            }
        }
    }

    /**
     * A non-AppException error shows its own message, or the default text when it has none;
     * AppExceptions are mapped through PaymentRules so codes map to the same texts as in load.
     */
    private fun paymentError(e: Throwable): String {
        val appEx = e as? AppException ?: return e.message ?: "支付请求失败"
        return PaymentRules.errorMessage(appEx.code, appEx.errorCode, appEx.message)
    }
}
