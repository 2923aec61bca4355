// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// service-fee tiers, orders, payment methods, refunds, invoice titles and simulated e-invoices,
// with the commercial records the payment and promoter areas share. No real money moves.
package com.garvolix.stubs

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** A service-fee tier (the app's BillingTier). */
private class Tier(val key: String, val name: String, val priceCents: Long, val retentionDays: Int)

private val tiers = listOf(
    Tier("free_receipt", "免费收条 / 确认类", 0, 30),
    Tier("tier_basic", "基础服务档（≤1万标的）", 1990, 365),
    Tier("tier_standard", "标准服务档（1–10万标的）", 3900, 1095),
    Tier("tier_advanced", "进阶服务档（10–50万标的）", 6900, 1825),
    Tier("tier_high", "高价值服务档（50万+标的）", 12900, 3650),
)

val ONLINE_PAY_WINDOW: Duration = Duration.ofMinutes(15)
val REFUND_WINDOW: Duration = Duration.ofHours(72)

/** What the stand-in answers when the app asks it to pay: it takes no money. */
const val NOT_PAID_MESSAGE = "本地替身服务不收款，订单保持未支付"

/** One payment attempt of an order (PaymentAttemptView). */
class StubAttempt(
    val id: String,
    val orderId: String,
    val method: String,
    val amountCents: Long,
    var createdAt: Instant,
    var expiresAt: Instant,
) {
    /** PENDING / PENDING_TRANSFER / PENDING_FINANCE_CONFIRMATION while open; SUCCEEDED, FAILED, EXPIRED, CLOSED after. */
    var status = if (method == BANK_TRANSFER) "PENDING_TRANSFER" else "PENDING"
    val orderToken = "pt_" + id.takeLast(12)
    var succeededAt: Instant? = null
    var failureReason: String? = null

    val active get() = status in setOf("PENDING", "PENDING_TRANSFER", "PENDING_FINANCE_CONFIRMATION")

    fun toJson() = obj(
        "id" to id, "orderId" to orderId, "method" to method, "status" to status, "amountCents" to amountCents,
        "provider" to "simulated", "expiresAt" to expiresAt.toString(), "createdAt" to createdAt.toString(),
        "succeededAt" to succeededAt?.toString(), "failureReason" to failureReason, "orderToken" to orderToken,
    )

    companion object {
        const val WECHAT_MINI_PROGRAM = "WECHAT_MINI_PROGRAM"
        const val BANK_TRANSFER = "BANK_TRANSFER"
    }
}

/** A service-fee order: the billing view (BillingOrder) and the payment view (PaymentOrderSummary). */
class StubOrder(
    val id: String,
    val orderNo: String,
    val phone: String,
    val tierKey: String,
    val tierName: String,
    val channel: String,
    val amountCents: Long,
    val agreementId: String?,
    var createdAt: Instant,
) {
    /** "pending", "paid", "closed" or "refund_pending". */
    var status = "pending"
    var paidAt: Instant? = null
    var refund: StubRefund? = null
    val attempts = mutableListOf<StubAttempt>()

    /** Online payment closes 15 minutes after the order; an open bank transfer keeps it to its own deadline. */
    fun expiresAt(): Instant = attempts.filter { it.active && it.method == StubAttempt.BANK_TRANSFER }
        .maxOfOrNull { it.expiresAt } ?: createdAt.plus(ONLINE_PAY_WINDOW)

    /** A pending order past its expiry closes, and its open attempts expire, when it is next read. */
    fun closeIfExpired(now: Instant) {
        if (status != "pending" || !now.isAfter(expiresAt())) return
        attempts.filter { it.active }.forEach { it.status = "EXPIRED" }
        status = "closed"
    }

    fun paymentState() = when (status) {
        "pending" -> "PENDING_PAYMENT"
        "paid" -> "PAID"
        "closed" -> "CLOSED"
        else -> "REFUNDING"
    }

    fun billingJson(invoice: StubInvoice?) = obj(
        "id" to id, "orderNo" to orderNo, "tierKey" to tierKey, "tierName" to tierName, "channel" to channel,
        "amountCents" to amountCents, "status" to status, "agreementId" to agreementId,
        "invoiceId" to invoice?.id, "invoiceStatus" to invoice?.status,
        "refundReason" to refund?.reason, "refundNo" to refund?.id,
        "createdAt" to createdAt.toString(), "paidAt" to paidAt?.toString(),
    )

    fun paymentJson() = obj(
        "id" to id, "orderNo" to orderNo, "tierKey" to tierKey, "tierName" to tierName, "amountCents" to amountCents,
        "status" to paymentState(), "paymentState" to paymentState(), "paidAt" to paidAt?.toString(),
        "refundDeadlineAt" to paidAt?.plus(REFUND_WINDOW)?.toString(), "createdAt" to createdAt.toString(),
        "expiresAt" to if (status == "pending") expiresAt().toString() else null,
    )
}

/** A refund request awaiting finance (RefundRequestView). */
class StubRefund(val id: String, val order: StubOrder, val reason: String?, var createdAt: Instant) {
    fun toJson() = obj(
        "id" to id, "orderId" to order.id, "status" to "pending_review", "amountCents" to order.amountCents,
        "windowEndsAt" to order.paidAt?.plus(REFUND_WINDOW)?.toString(), "createdAt" to createdAt.toString(),
        "reason" to reason,
    )
}

/** A payment method bound through a channel's authorization: only a token reference is kept. */
class StubPaymentMethod(
    val id: String,
    val phone: String,
    val channel: String,
    val accountHint: String?,
    val smallAutoPay: Boolean,
    val createdAt: Instant,
) {
    var isDefault = false

    fun toJson() = obj(
        "id" to id, "channel" to channel, "displaySuffix" to accountHint, "protocolRef" to "sim_$id",
        "isDefault" to isDefault, "smallAutoPay" to smallAutoPay, "status" to "ACTIVE", "createdAt" to createdAt.toString(),
    )
}

/** An invoice title (InvoiceTitle); "kind" is "personal" or what the app sends for a company. */
class StubInvoiceTitle(
    val id: String, val phone: String, val kind: String, val name: String, val taxNo: String?, val email: String,
    val address: String?, val phoneNum: String?, val bankName: String?, val bankAccount: String?, val createdAt: Instant,
) {
    var isDefault = false
}

/** A simulated e-invoice (InvoiceView): 6% tax split out of the order's amount, a 20-digit number. */
class StubInvoice(
    val id: String, val invoiceNo: String, val phone: String, val orderId: String, val titleId: String,
    val invoiceType: String, val titleType: String, val buyerName: String, val buyerTaxNo: String?,
    val buyerEmail: String, val totalCents: Long, val issuedAt: Instant,
) {
    /** "issued" or "red_flushed". */
    var status = "issued"
    var redFlushReason: String? = null
    var redFlushedAt: Instant? = null

    fun toJson(): Map<String, Any?> {
        val excl = Math.round(totalCents / 1.06)
        return mapOf(
            "id" to id, "invoiceNo" to invoiceNo, "orderId" to orderId, "titleId" to titleId,
            "invoiceType" to invoiceType, "titleType" to titleType, "buyerName" to buyerName,
            "buyerTaxNo" to buyerTaxNo, "buyerEmail" to buyerEmail, "amountExclTaxCents" to excl,
            "amountCents" to totalCents, "taxRate" to 0.06, "taxCents" to totalCents - excl, "totalCents" to totalCents,
            "status" to status, "isMock" to true, "redFlushReason" to redFlushReason,
            "issuedAt" to issuedAt.toString(), "redFlushedAt" to redFlushedAt?.toString(), "createdAt" to issuedAt.toString(),
        )
    }
}

/**
 * The commercial records every commercial area shares, and the switches tests flip through
 * POST /_stub/commerce-gates (a service off, a provider not configured).
 */
class CommerceStore {
    var billingDisabled = false
    var paymentChannelConfigured = true
    var invoiceProviderConfigured = true
    var promoterDisabled = false
    var payoutConfigured = true

    val orders = linkedMapOf<String, StubOrder>()
    val methods = mutableListOf<StubPaymentMethod>()
    val titles = mutableListOf<StubInvoiceTitle>()
    val invoices = mutableListOf<StubInvoice>()
    val invoiceApplications = mutableMapOf<String, Map<String, Any?>>()
    val promoters = linkedMapOf<String, StubPromoter>()
    /** User phone → the promoter it is bound to. */
    val referrals = linkedMapOf<String, Referral>()
    val commissions = mutableListOf<Commission>()
    val withdrawals = mutableListOf<Withdrawal>()
    val complaints = mutableListOf<Map<String, Any?>>()
    private var seq = 0

    fun next() = ++seq

    /** The account's order [id], closed first if it expired; 404 for another account's. */
    fun order(phone: String, id: String, now: Instant): StubOrder =
        orders[id]?.takeIf { it.phone == phone }?.also { it.closeIfExpired(now) }
            ?: throw HttpError(404, "order_not_found", "订单不存在或已失效")

    fun invoiceOf(order: StubOrder) = invoices.lastOrNull { it.orderId == order.id }

    /** Marks [order] paid; a user bound to an active promoter earns that promoter a commission. */
    fun markPaid(order: StubOrder, now: Instant) {
        order.status = "paid"
        order.paidAt = now
        val promoter = referrals[order.phone]?.let { promoters[it.promoterPhone] }?.takeIf { it.status == "active" }
        if (promoter != null && order.amountCents > 0) {
            commissions += Commission("cm_" + next(), promoter.phone, order, order.amountCents * promoter.commissionRateBps / 10_000)
        }
    }

    /**
     * A refund request for a paid order within 72 hours of payment: an issued invoice is red-flushed
     * first and the promoter's commission clawed back. Returns the request, whether an invoice was
     * red-flushed and whether a commission was clawed back.
     */
    fun refund(order: StubOrder, reason: String?, now: Instant): Triple<StubRefund, Boolean, Boolean> {
        if (order.refund != null) throw HttpError(409, "refund_already_exists", "已有处理中退款申请，请勿重复提交")
        val paidAt = order.paidAt
        if (order.status != "paid" || paidAt == null) throw HttpError(409, "order_not_refundable", "订单未支付，不可申请退款")
        if (now.isAfter(paidAt.plus(REFUND_WINDOW))) throw HttpError(409, "refund_window_closed", "已超出 72 小时退款申请窗口")
        val invoice = invoiceOf(order)?.takeIf { it.status == "issued" }
        invoice?.apply { status = "red_flushed"; redFlushReason = "订单退款"; redFlushedAt = now }
        val commission = commissions.firstOrNull { it.order === order && it.clawbackReason == null }
        commission?.clawbackReason = "订单退款，佣金扣回"
        order.status = "refund_pending"
        val request = StubRefund("rf_" + next(), order, reason?.takeIf { it.isNotBlank() }, now).also { order.refund = it }
        return Triple(request, invoice != null, commission != null)
    }

    /** Moves [phone]'s orders [hours] into the past (the stub's control for the windows tests wait out). */
    fun elapse(phone: String, hours: Long) {
        val d = Duration.ofHours(hours)
        orders.values.filter { it.phone == phone }.forEach { o ->
            o.createdAt -= d
            o.paidAt = o.paidAt?.minus(d)
            o.refund?.let { it.createdAt -= d }
            o.attempts.forEach { it.createdAt -= d; it.expiresAt -= d }
        }
    }

    /** The signed-in account while billing is on; 403 billing_disabled when a test switched it off. */
    fun Call.billingAccount(): Account =
        account().also { if (billingDisabled) throw HttpError(403, "billing_disabled", "支付/账单服务未开通") }

    /** 503 payment_channel_not_configured while a test has the payment channel off. */
    fun requirePaymentChannel() {
        if (!paymentChannelConfigured) throw HttpError(503, "payment_channel_not_configured", "支付渠道未配置")
    }

    fun titleJson(t: StubInvoiceTitle) = obj(
        "id" to t.id, "kind" to t.kind, "name" to t.name, "taxNo" to t.taxNo, "email" to t.email, "address" to t.address,
        "phoneNum" to t.phoneNum, "bankName" to t.bankName, "bankAccount" to t.bankAccount, "isDefault" to t.isDefault,
        "hasInvoices" to invoices.any { it.titleId == t.id }, "createdAt" to t.createdAt.toString(),
    )
}

fun Router.billingArea(state: StubState): Unit = with(state.commerce) {
    // BillingTiersResponse: the tiers and what the stand-in's providers are.
    get("/api/v1/billing/tiers") { call ->
        call.billingAccount()
        obj(
            "items" to tiers.map {
                obj(
                    "tierKey" to it.key, "tierName" to it.name, "priceCents" to it.priceCents,
                    "retentionDays" to it.retentionDays, "free" to (it.priceCents == 0L), "commissionEligible" to (it.priceCents > 0),
                )
            },
            "compliance" to obj(
                "paymentProvider" to if (paymentChannelConfigured) "simulated" else "none",
                "invoiceProvider" to if (invoiceProviderConfigured) "simulated" else "none",
                "payoutProvider" to if (payoutConfigured) "simulated" else "none",
            ),
        )
    }

    // CreateBillingOrderRequest(tierKey, channel, agreementId?) → BillingOrderResponse: an unpaid order.
    post("/api/v1/billing/orders") { call ->
        val account = call.billingAccount()
        val tier = tiers.firstOrNull { it.key == call.required("tierKey") }
            ?: throw HttpError(400, "validation_error", "unknown tierKey")
        val now = state.now()
        val n = next()
        val order = StubOrder(
            state.newId("ord_"), "SF%s%04d".format(now.toEpochMilli() / 1000, n), account.phone,
            tier.key, tier.name, call.required("channel"), tier.priceCents, call.string("agreementId"), now,
        )
        orders[order.id] = order
        obj("order" to order.billingJson(null))
    }

    get("/api/v1/billing/orders") { call ->
        val account = call.billingAccount()
        val now = state.now()
        obj(
            "items" to orders.values.filter { it.phone == account.phone }.reversed()
                .onEach { it.closeIfExpired(now) }.map { it.billingJson(invoiceOf(it)) },
        )
    }

    // The billing page's "确认支付": the stand-in takes no money, so the order stays unpaid.
    post("/api/v1/billing/orders/{id}/pay") { call ->
        val account = call.billingAccount()
        order(account.phone, call.params.getValue("id"), state.now())
        throw HttpError(409, "payment_not_available", NOT_PAID_MESSAGE)
    }

    // The legacy refund (BillingRefundRequest) → BillingOrderResponse, with the red-flush and clawback flags.
    post("/api/v1/billing/orders/{id}/refund") { call ->
        val account = call.billingAccount()
        val now = state.now()
        val order = order(account.phone, call.params.getValue("id"), now)
        val (_, redFlushed, clawedBack) = refund(order, call.string("reason"), now)
        obj("order" to order.billingJson(invoiceOf(order)), "redFlushedInvoice" to redFlushed, "commissionClawedBack" to clawedBack)
    }

    // CreateRefundRequestBody(reason?) → RefundRequestResponse.
    post("/api/v1/billing/orders/{orderId}/refund-requests") { call ->
        val account = call.billingAccount()
        val now = state.now()
        val order = order(account.phone, call.params.getValue("orderId"), now)
        obj("refundRequest" to refund(order, call.string("reason"), now).first.toJson())
    }

    // CreateInvoiceApplicationBody → InvoiceApplicationResponse: one application per paid order, for finance to review.
    post("/api/v1/billing/invoice-applications") { call ->
        val account = call.billingAccount()
        val order = order(account.phone, call.required("orderId"), state.now())
        if (order.status != "paid") throw HttpError(409, "order_not_paid", "订单未支付，不可申请发票")
        if (order.id in invoiceApplications) throw HttpError(409, "invoice_application_exists", "该订单已有发票申请")
        val application = mapOf(
            "id" to "ia_" + next(), "orderId" to order.id, "status" to "pending_review",
            "providerConfigured" to invoiceProviderConfigured, "isSimulated" to true,
            "invoiceType" to (call.string("invoiceType") ?: "normal"), "amountCents" to order.amountCents,
            "createdAt" to state.now().toString(),
        )
        invoiceApplications[order.id] = application
        obj("application" to application)
    }

    get("/api/v1/billing/payment-methods") { call ->
        val account = call.billingAccount()
        requirePaymentChannel()
        obj("items" to methods.filter { it.phone == account.phone }.map { it.toJson() })
    }

    // BindPaymentMethodRequest(channel, accountHint?, smallAutoPay) → PaymentMethodResponse;
    // the first bound method becomes the default.
    post("/api/v1/billing/payment-methods/bind") { call ->
        val account = call.billingAccount()
        requirePaymentChannel()
        val smallAutoPay = (call.body["smallAutoPay"] as? JsonPrimitive)?.booleanOrNull ?: false
        val method = StubPaymentMethod(
            "pm_" + next(), account.phone, call.required("channel").uppercase(), call.string("accountHint"), smallAutoPay, state.now(),
        )
        method.isDefault = methods.none { it.phone == account.phone }
        methods += method
        obj("paymentMethod" to method.toJson())
    }

    patch("/api/v1/billing/payment-methods/{id}/default") { call ->
        val account = call.billingAccount()
        val mine = methods.filter { it.phone == account.phone }
        val method = mine.firstOrNull { it.id == call.params["id"] } ?: throw HttpError(404, "not_found", "支付方式不存在")
        mine.forEach { it.isDefault = it === method }
        obj("paymentMethod" to method.toJson())
    }

    // Unbinding the default hands the default on to the earliest remaining method.
    delete("/api/v1/billing/payment-methods/{id}") { call ->
        val account = call.billingAccount()
        val method = methods.firstOrNull { it.phone == account.phone && it.id == call.params["id"] }
            ?: throw HttpError(404, "not_found", "支付方式不存在")
        methods.remove(method)
        if (method.isDefault) methods.firstOrNull { it.phone == account.phone }?.isDefault = true
        obj("ok" to true)
    }

    get("/api/v1/billing/invoice-titles") { call ->
        val account = call.billingAccount()
        obj("items" to titles.filter { it.phone == account.phone }.map { titleJson(it) })
    }

    // CreateInvoiceTitleRequest → InvoiceTitleResponse; a company title needs a 15/18/20-character tax number.
    post("/api/v1/billing/invoice-titles") { call ->
        val account = call.billingAccount()
        val kind = call.required("kind")
        val taxNo = call.string("taxNo")?.takeIf { it.isNotBlank() }
        if (kind != "personal" && (taxNo == null || taxNo.length !in setOf(15, 18, 20))) {
            throw HttpError(400, "invalid_tax_no", "企业发票抬头必须填写有效的纳税人识别号")
        }
        val title = StubInvoiceTitle(
            "it_" + next(), account.phone, kind, call.required("name"), taxNo, call.required("email"), call.string("address"),
            call.string("phoneNum"), call.string("bankName"), call.string("bankAccount"), state.now(),
        )
        val mine = titles.filter { it.phone == account.phone }
        if ((call.body["isDefault"] as? JsonPrimitive)?.booleanOrNull == true || mine.none { it.isDefault }) {
            mine.forEach { it.isDefault = false }
            title.isDefault = true
        }
        titles += title
        obj("title" to titleJson(title))
    }

    // A title an invoice was issued to stays: 409 has_invoices.
    delete("/api/v1/billing/invoice-titles/{id}") { call ->
        val account = call.billingAccount()
        val title = titles.firstOrNull { it.phone == account.phone && it.id == call.params["id"] }
            ?: throw HttpError(404, "invoice_title_not_found", "发票抬头不存在")
        if (invoices.any { it.titleId == title.id }) throw HttpError(409, "has_invoices", "该抬头已有开票记录，不可删除")
        titles.remove(title)
        if (title.isDefault) titles.firstOrNull { it.phone == account.phone }?.isDefault = true
        obj("ok" to true)
    }

    get("/api/v1/billing/invoices") { call ->
        val account = call.billingAccount()
        obj("items" to invoices.filter { it.phone == account.phone }.reversed().map { it.toJson() })
    }

    // CreateInvoiceRequest(orderId, titleId, invoiceType?) → InvoiceResponse: a simulated invoice for a
    // paid order without a valid one; special invoices only to company titles.
    post("/api/v1/billing/invoices") { call ->
        val account = call.billingAccount()
        if (!invoiceProviderConfigured) throw HttpError(503, "invoice_provider_not_configured", "发票服务未开通")
        val order = order(account.phone, call.required("orderId"), state.now())
        val title = titles.firstOrNull { it.phone == account.phone && it.id == call.required("titleId") }
            ?: throw HttpError(404, "invoice_title_not_found", "发票抬头不存在")
        val type = call.string("invoiceType") ?: "electronic_normal"
        if (order.status != "paid") throw HttpError(409, "order_not_paid", "仅已支付订单可开票")
        if (invoiceOf(order)?.status == "issued") throw HttpError(409, "already_invoiced", "该订单已有有效数电票")
        if (title.kind == "personal" && type.contains("special")) {
            throw HttpError(422, "personal_special_invoice_forbidden", "个人抬头仅可开具电子普通发票")
        }
        val now = state.now()
        val invoice = StubInvoice(
            "inv_" + next(), "%014d%06d".format(now.toEpochMilli(), next()), account.phone, order.id, title.id, type,
            title.kind, title.name, title.taxNo, title.email, order.amountCents, now,
        )
        invoices += invoice
        obj("invoice" to invoice.toJson())
    }

    // RedFlushInvoiceRequest(reason) → InvoiceResponse: an issued invoice is red-flushed.
    post("/api/v1/billing/invoices/{id}/red-flush") { call ->
        val account = call.billingAccount()
        val invoice = invoices.firstOrNull { it.phone == account.phone && it.id == call.params["id"] }
            ?: throw HttpError(404, "not_found", "发票不存在")
        if (invoice.status != "issued") throw HttpError(409, "invoice_not_issued", "该发票已红冲")
        invoice.status = "red_flushed"
        invoice.redFlushReason = call.required("reason")
        invoice.redFlushedAt = state.now()
        obj("invoice" to invoice.toJson())
    }

    // The stub's own control, for tests: switches services off and providers to "not configured"
    // (only the fields sent change) and answers the current switches.
    post("/_stub/commerce-gates") { call ->
        fun flag(name: String) = (call.body[name] as? JsonPrimitive)?.booleanOrNull
        flag("billingDisabled")?.let { billingDisabled = it }
        flag("paymentChannelConfigured")?.let { paymentChannelConfigured = it }
        flag("invoiceProviderConfigured")?.let { invoiceProviderConfigured = it }
        flag("promoterDisabled")?.let { promoterDisabled = it }
        flag("payoutConfigured")?.let { payoutConfigured = it }
        obj(
            "billingDisabled" to billingDisabled, "paymentChannelConfigured" to paymentChannelConfigured,
            "invoiceProviderConfigured" to invoiceProviderConfigured, "promoterDisabled" to promoterDisabled,
            "payoutConfigured" to payoutConfigured,
        )
    }

    // The stub's own control, for tests: moves a phone's orders (payment, refund window and the
    // commissions they earned) the given hours into the past.
    post("/_stub/commerce-elapse") { call ->
        elapse(call.required("phone"), call.long("hours") ?: 0)
        obj("ok" to true)
    }
}
