// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// paying a service-fee order. A simulated channel that takes no money: no call of the app pays an
// order (only a test does, through POST /_stub/pay-order); a bank transfer waits for finance, which
// the stand-in never is.
package com.garvolix.stubs

import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Five working days for a bank transfer to arrive. */
private val BANK_TRANSFER_WINDOW: Duration = Duration.ofDays(7)

fun Router.paymentArea(state: StubState): Unit = with(state.commerce) {
    /** The signed-in account and its order of the path. */
    fun Call.pathOrder(): Pair<Account, StubOrder> {
        val account = billingAccount()
        return account to order(account.phone, params.getValue("orderId"), state.now())
    }

    /** The signed-in account, the order and its attempt of the path. */
    fun Call.pathAttempt(): Triple<Account, StubOrder, StubAttempt> {
        val account = billingAccount()
        val id = params.getValue("attemptId")
        val o = orders.values.firstOrNull { o -> o.phone == account.phone && o.attempts.any { it.id == id } }
            ?: throw HttpError(404, "payment_attempt_not_found", "支付尝试不存在或已失效")
        o.closeIfExpired(state.now())
        return Triple(account, o, o.attempts.first { it.id == id })
    }

    /** Opens a new attempt with [method] on a pending order, closing the open one. */
    fun startAttempt(account: Account, order: StubOrder, method: String): StubAttempt {
        if (order.status == "paid") throw HttpError(409, "payment_method_switch_after_paid", "订单已支付")
        if (order.status != "pending") throw HttpError(409, "order_not_payable", "订单当前不可支付")
        when (method) {
            StubAttempt.WECHAT_MINI_PROGRAM -> requirePaymentChannel()
            StubAttempt.BANK_TRANSFER -> if (!enterpriseVerified(state, account)) {
                throw HttpError(403, "bank_transfer_enterprise_required", "对公转账仅限企业认证用户")
            }
            else -> throw HttpError(409, "payment_method_not_enabled", "该支付方式暂未开通")
        }
        order.attempts.filter { it.active }.forEach { it.status = "CLOSED" }
        val now = state.now()
        val expiresAt =
            if (method == StubAttempt.BANK_TRANSFER) now.plus(BANK_TRANSFER_WINDOW) else order.createdAt.plus(ONLINE_PAY_WINDOW)
        return StubAttempt(state.newId("pa_"), order.id, method, order.amountCents, now, expiresAt).also { order.attempts += it }
    }

    // PaymentOrderDetailResponse: the order, its attempts and the latest one.
    get("/api/v1/payments/orders/{orderId}") { call ->
        val (_, order) = call.pathOrder()
        obj(
            "order" to order.paymentJson(), "attempts" to order.attempts.map { it.toJson() },
            "latestAttempt" to order.attempts.lastOrNull()?.toJson(),
        )
    }

    // PaymentOptionsResponse: the simulated mini-program channel (off while a test unconfigured it)
    // and, for a verified enterprise only, the bank transfer with its payee details.
    get("/api/v1/payments/orders/{orderId}/options") { call ->
        val (account, order) = call.pathOrder()
        val verified = enterpriseVerified(state, account)
        obj(
            "order" to order.paymentJson(),
            "methods" to listOf(
                obj(
                    "method" to StubAttempt.WECHAT_MINI_PROGRAM, "enabled" to paymentChannelConfigured,
                    "reason" to if (paymentChannelConfigured) null else "payment_channel_not_configured",
                ),
                obj(
                    "method" to StubAttempt.BANK_TRANSFER, "enabled" to verified,
                    "reason" to if (verified) null else "enterprise_certification_required",
                ),
            ),
            "bankTransfer" to if (verified) bankTransferJson(order) else null,
        )
    }

    // CreatePaymentAttemptRequest(method, idempotencyKey?) → PaymentAttemptResponse.
    post("/api/v1/payments/orders/{orderId}/attempts") { call ->
        val (account, order) = call.pathOrder()
        val attempt = startAttempt(account, order, call.required("method").uppercase())
        obj("attempt" to attempt.toJson(), "order" to order.paymentJson())
    }

    // SwitchPaymentMethodRequest(method) → PaymentAttemptResponse: the attempt closes, a new one opens.
    post("/api/v1/payments/attempts/{attemptId}/switch") { call ->
        val (account, order, _) = call.pathAttempt()
        val attempt = startAttempt(account, order, call.required("method").uppercase())
        obj("attempt" to attempt.toJson(), "order" to order.paymentJson())
    }

    // SimulateCallbackRequest(result) with the attempt's x-payment-token → SimulateCallbackResponse:
    // the stand-in takes no money, so "success" fails the attempt too (payment_not_available) and
    // the order stays unpaid; "failure" fails the attempt; a token answers once.
    post("/api/v1/payments/attempts/{attemptId}/simulate-callback") { call ->
        val (_, order, attempt) = call.pathAttempt()
        val token = call.header("x-payment-token") ?: throw HttpError(400, "payment_token_required", "支付令牌缺失")
        if (token != attempt.orderToken) throw HttpError(403, "payment_token_invalid", "支付令牌无效")
        if (attempt.method != StubAttempt.WECHAT_MINI_PROGRAM) {
            throw HttpError(409, "payment_method_not_enabled", "对公转账不支持模拟回调")
        }
        if (attempt.status == "EXPIRED") throw HttpError(409, "payment_attempt_expired", "支付尝试已超时")
        if (attempt.status != "PENDING") throw HttpError(409, "payment_token_used", "支付令牌已使用")
        when (call.required("result")) {
            "success" -> {
                attempt.status = "FAILED"
                attempt.failureReason = "payment_not_available"
            }
            "failure" -> {
                attempt.status = "FAILED"
                attempt.failureReason = "simulated_failure"
            }
            else -> throw HttpError(400, "validation_error", "result must be success or failure")
        }
        obj(
            "attempt" to attempt.toJson(), "order" to order.paymentJson(), "duplicate" to false,
            "message" to NOT_PAID_MESSAGE.takeIf { attempt.failureReason == "payment_not_available" },
        )
    }

    // MarkTransferredRequest → MarkTransferredResponse: the transfer is registered and waits for
    // finance to match the bank's statement; the order stays unpaid.
    post("/api/v1/payments/attempts/{attemptId}/mark-transferred") { call ->
        val (_, order, attempt) = call.pathAttempt()
        if (attempt.method != StubAttempt.BANK_TRANSFER || attempt.status != "PENDING_TRANSFER") {
            throw HttpError(409, "bank_transfer_not_found", "对公转账记录不存在")
        }
        listOf("payerName", "payerAccountMasked", "bankSerialNo", "receivedAt").forEach { call.required(it) }
        if (call.long("amountCents") != attempt.amountCents) {
            throw HttpError(409, "payment_amount_mismatch", "转账金额与订单金额不一致")
        }
        attempt.status = "PENDING_FINANCE_CONFIRMATION"
        obj("attempt" to attempt.toJson(), "bankTransfer" to bankTransferJson(order))
    }

    // Closes a pending order and its open attempt → PaymentOrderResponse.
    post("/api/v1/payments/orders/{orderId}/cancel") { call ->
        val (_, order) = call.pathOrder()
        if (order.status != "pending") throw HttpError(409, "order_not_cancelable", "订单当前不可取消")
        order.attempts.filter { it.active }.forEach { it.status = "CLOSED" }
        order.status = "closed"
        obj("order" to order.paymentJson())
    }

    // The stub's own control, for tests only (no call of the app pays): pays {"orderId"} as a
    // succeeded online attempt, with its payment time and the promoter's commission.
    post("/_stub/pay-order") { call ->
        val order = orders[call.required("orderId")] ?: throw HttpError(404, "order_not_found", "订单不存在或已失效")
        val now = state.now()
        order.closeIfExpired(now)
        if (order.status != "pending") throw HttpError(409, "order_not_payable", "订单当前不可支付")
        order.attempts.filter { it.active }.forEach { it.status = "CLOSED" }
        val attempt = StubAttempt(
            state.newId("pa_"), order.id, StubAttempt.WECHAT_MINI_PROGRAM, order.amountCents, now, order.createdAt.plus(ONLINE_PAY_WINDOW),
        )
        attempt.status = "SUCCEEDED"
        attempt.succeededAt = now
        order.attempts += attempt
        markPaid(order, now)
        obj("order" to order.paymentJson())
    }
}

/** Whether [account]'s enterprise, as the profile aggregate gives it, is verified. */
private fun enterpriseVerified(state: StubState, account: Account): Boolean {
    val parts = state.profileParts.fold(emptyMap<String, Any?>()) { acc, part -> acc + part(account) }
    val enterprise = toJson(parts["enterprise"]) as? JsonObject
    return (enterprise?.get("verified") as? JsonPrimitive)?.booleanOrNull == true
}

/** The payee of a bank transfer (BankTransferDetail): a simulated account and the order's own remark. */
private fun bankTransferJson(order: StubOrder): JsonObject {
    val attempt = order.attempts.lastOrNull { it.method == StubAttempt.BANK_TRANSFER }
    return obj(
        "payeeName" to "GarvoLix 平台（模拟收款主体）", "bankName" to "模拟银行（测试替身）",
        "accountMasked" to "6222 **** **** 0000", "amountCents" to order.amountCents, "remark" to "GL" + order.orderNo,
        "deadlineAt" to (attempt?.expiresAt ?: order.createdAt.plus(BANK_TRANSFER_WINDOW)).toString(),
        "configured" to true, "isSimulated" to true, "status" to attempt?.status,
    )
}
