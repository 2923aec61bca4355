/*
 * Pure payment rules with no Android or network calls, shared by payment screens: they turn server
 * error codes, order states and attempt states into display text, choose which payment methods to
 * show and which to preselect, decide whether an order may still be paid or switched, and compute
 * the 15-minute countdown and the 72-hour refund window. Order-state decisions (`canSwitch`,
 * `canPay`, `orderStateLabel`, `resultNotice`) all pass the raw state through
 * `normalizeOrderState` first, so a new server alias only needs adding there. `defaultMethod`
 * builds on `visibleMethods`, and both date formatters build on `parseIsoMillis`. Nothing is
 * stored between calls.
 */
package com.garvolix.app.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 支付共享规则（纯函数，无 Android/网络依赖）：
 * - 支付方式展示：只展示「微信小程序支付（第一阶段模拟桩）」及
 *   （仅已验证企业用户可见）「对公转账」；支付宝/微信APP 隐藏。
 * - 默认微信小程序模拟支付，已验证企业用户且对公转账可用时默认对公转账。
 * - 状态机：server 订单状态归一为「待支付/已支付/已关闭/退款中/已退款」。
 * - 「标记已转账/上传回单」仅待财务核对，不得直接展示成功。
 * - 无真实资金。
 */
object PaymentRules {

    // ── server 支付方式枚举 ──
    const val METHOD_WECHAT_MINI_PROGRAM = "WECHAT_MINI_PROGRAM"
    const val METHOD_BANK_TRANSFER = "BANK_TRANSFER"
    // 未接入，仅保留常量（不作为展示入口/默认方式）。
    const val METHOD_WECHAT_APP = "WECHAT_APP"
    const val METHOD_ALIPAY = "ALIPAY"

    /** 对外展示的方式清单（支付宝/微信APP 不暴露） */
    val OFFERED_METHODS = listOf(METHOD_WECHAT_MINI_PROGRAM, METHOD_BANK_TRANSFER)

    const val BANK_TRANSFER_WORKDAYS = 5

    // server 在线支付订单状态（与 orderStateLabel 对齐）
    const val ORDER_PENDING_PAYMENT = "PENDING_PAYMENT"
    /**
     * These are the normalized values `normalizeOrderState` returns; `orderStateLabel`,
     * `canSwitch`, `canPay` and `resultNotice` compare against them, so renaming one changes all
     * four.
     */
    const val ORDER_PAID = "PAID"
    const val ORDER_CLOSED = "CLOSED"
    const val ORDER_REFUNDING = "REFUNDING"
    const val ORDER_REFUNDED = "REFUNDED"

    // 15 分钟在线支付倒计时
    const val ONLINE_EXPIRY_MS = 15 * 60 * 1000L

    // ── 文案常量 ──
    const val SIMULATED_ONLINE_NOTICE =
        "第一阶段模拟桩：不展示二维码、不拉起真实微信、不产生真实资金；仅 dev/simulated 环境支持模拟支付回调。"
    const val NO_REAL_MONEY = "无真实资金/真实扣款；生产支付未开通。"
    const val ONLINE_UNAVAILABLE = "在线支付暂未开通（server 未配置支付渠道）。"
    const val REAL_PAYMENT_NOT_OPEN = "真实微信/支付宝支付未接入；生产支付保持关闭。"
    const val BANK_TRANSFER_NOTICE =
        "对公转账仅支持企业认证用户；到账以财务核对银行流水后确认，页面不显示“已到账”。"
    const val BANK_TRANSFER_UNCONFIGURED = "对公转账信息待 server 配置（当前未开通）。"
    const val BANK_MARK_ONLY_HINT =
        "「标记已转账/上传回单」仅作辅助，不能直接视为支付成功；需财务核对银行实际入账后确认。"
    const val COUNTDOWN_HINT = "在线支付需在 15 分钟内完成，超时自动关闭。"
    const val TIMEOUT_NOTICE = "订单已超时关闭；可重新下单（关闭后到账走人工异常处理）。"
    const val PAID_LOCKED = "订单已支付，不可再切换支付方式。"

    const val SWITCH_HINT =
        "未支付前可切换支付方式；切换不改变订单金额，每次尝试生成独立支付记录。"
    const val INVOICE_APPLY_NOTICE =
        "发票需在支付确认后由用户主动申请，财务复核后处理；真实数电票未接入，不承诺开票时间。"
    const val REFUND_NOTICE =
        "退款需支付/到账确认后 72 小时内申请，且协议未完成/存证未生成；需财务审批，不承诺自动退款/即时到账。"

    /** server 错误 code → 展示文案；未映射时按 HTTP code 兜底，优先使用 server message */
    fun errorMessage(code: Int, errorCode: String?, message: String?): String {
        // A null or blank `errorCode` becomes the empty string, which no branch matches, so it
        // falls through to the HTTP-code fallback; for example code 409 with a null code and null
        // message gives the "订单状态已变化" text. Matching is case-sensitive after trimming.
        return when (errorCode?.trim().orEmpty()) {
            "auth_required" -> "登录已过期，请重新验证"
            "idempotency_conflict" -> "请求重复冲突，请刷新订单状态后重试"
            "billing_disabled" -> "支付/账单服务未开通（当前环境不可用）。"
            "payment_not_configured" -> "在线支付暂未开通（server 未配置支付渠道）。"
            "payment_disabled_in_production" ->
                "生产支付未开通（fail-closed）；当前仅 dev/test 模拟环境可用。"
            "payment_simulated_only" -> "仅 dev/test 模拟环境支持模拟支付"
            "order_not_payable" -> "订单当前不可支付（可能已支付、已退款或已关闭）"
            "order_not_cancelable" -> "订单当前不可取消（可能已支付或已关闭）"
            "order_expired" -> "订单已过期/关闭，请重新下单"
            "payment_amount_mismatch" -> "支付金额与服务端订单金额不一致，请刷新后重试"
            "payment_token_required" -> "支付令牌缺失：请重新创建支付尝试"
            "payment_token_invalid" -> "支付令牌无效：请重新创建支付尝试"
            "payment_attempt_not_found" -> "支付尝试不存在或已失效"
            "payment_method_switch_after_paid" -> "订单已支付，不可再切换支付方式。"
            "method_locked" -> "订单已支付，不可再切换支付方式。"
            "payment_attempt_expired" -> "本次支付尝试已超时，请重新发起支付"
            "payment_token_used" -> "支付令牌已使用：请重新创建支付尝试（不可重复扣款）"
            "payment_method_not_enabled" -> "该支付方式暂未开通"
            "duplicate_payment" ->
                "检测到重复支付：保留一笔有效支付，其余按规则原路退回（模拟），不会重复开通权益。"
            "refund_agreement_completed" -> "协议已完成/存证已生成，不满足退款条件"
            "refund_already_exists" -> "已有处理中退款申请，请勿重复提交"
            "refund_window_closed" -> "已超出 72 小时退款申请窗口"
            "refund_window_expired" -> "已超出 72 小时退款申请窗口"
            "invoice_application_exists" -> "该订单已有发票申请，请勿重复提交"
            "invoice_application_not_reviewable" -> "该发票申请当前状态不可复核"
            "invoice_provider_not_configured" -> "发票服务未开通（真实数电票未接入）"
            "invoice_title_not_found" -> "发票抬头不存在，请重新选择"
            "invoice_title_required" -> "请先完善发票抬头"
            "invalid_tax_no" -> "企业发票抬头必须填写有效的 15/18/20 位纳税人识别号"
            "bank_transfer_not_found" -> "对公转账记录不存在"
            "bank_transfer_forbidden" -> "对公转账仅限企业认证用户"
            "bank_transfer_enterprise_required" -> "对公转账仅限企业认证用户"
            "bank_transfer_exception_required" -> "对公到账存在金额/备注/重复等异常，需财务人工处理"
            "order_not_owned" -> "无权操作该订单"
            "order_not_found" -> "订单不存在或已失效"
            "exception_not_found" -> "对账异常记录不存在"
            "reconciliation_date_invalid" -> "对账日期无效"
            else -> when (code) {
                // 401 always uses the fixed re-login text and ignores the server message. The
                // other branches prefer any non-null message, even an empty one.
                401 -> "登录已过期，请重新验证"
                403 -> message ?: "当前账号无权执行该支付操作"
                404 -> message ?: "支付信息不存在或接口未开放"
                409 -> message ?: "订单状态已变化，请刷新后重试"
                503 -> message ?: "支付服务暂不可用，请稍后重试"
                else -> message ?: "支付请求失败（$code）"
            }
        }
    }

    /** 支付方式展示名 */
    fun methodLabel(method: String): String = when (method.uppercase()) {
        // The input is uppercased before matching, so "bank_transfer" also maps here. Unknown
        // non-blank values are shown as given, and a blank one shows "未知支付方式".
        METHOD_WECHAT_MINI_PROGRAM -> "微信小程序支付（第一阶段模拟桩）"
        METHOD_BANK_TRANSFER -> "对公转账（企业认证）"
        METHOD_WECHAT_APP -> "微信 APP 支付（未启用）"
        METHOD_ALIPAY -> "支付宝（未启用）"
        else -> method.takeIf { it.isNotBlank() } ?: "未知支付方式"
    }

    /**
     * 可见方式过滤：微信小程序始终可见；
     * 对公转账仅 [isEnterpriseVerified] 才可见；其他方式隐藏。
     */
    fun visibleMethods(
        options: List<PaymentMethodOption>,
        isEnterpriseVerified: Boolean,
    ): List<PaymentMethodOption> {
        return options.filter {
            // Case-insensitive match. Any other method is dropped even if the server
            // offers it; the server's order is kept.
            when (it.method.uppercase()) {
                METHOD_WECHAT_MINI_PROGRAM -> true
                // Only method and verification are checked here, not `enabled`, so disabled
                // options stay in the list and the caller decides how to show them.
                METHOD_BANK_TRANSFER -> isEnterpriseVerified
                else -> false
            }
        }
    }

    /**
     * 默认支付方式：已验证企业用户且对公转账可用 → 对公转账；
     * 否则取第一个可用的可见方式；都没有 → 微信小程序（模拟桩）。
     */
    fun defaultMethod(
        options: List<PaymentMethodOption>,
        isEnterpriseVerified: Boolean,
    ): String {
        // This works on the filtered list, so an unverified user can never get `BANK_TRANSFER` as
        // the default even if the server marks it enabled.
        val visible = visibleMethods(options, isEnterpriseVerified)
        val bankConfigured = visible.firstOrNull { it.method.equals(METHOD_BANK_TRANSFER, true) }
        // The constant is returned rather than the server's spelling. Example: a verified user
        // with options [WECHAT_MINI_PROGRAM disabled, bank_transfer enabled] gets "BANK_TRANSFER".
        if (isEnterpriseVerified && bankConfigured?.enabled == true) return METHOD_BANK_TRANSFER
        val fromServer = visible.firstOrNull { it.enabled }
        if (fromServer != null) return fromServer.method
        return METHOD_WECHAT_MINI_PROGRAM
    }

    /** 把 server 订单状态归一为展示状态；未知值原样大写返回 */
    fun normalizeOrderState(raw: String): String = when (raw.trim().uppercase()) {
        "PAID", "SUCCEEDED", "CONFIRMED", "PAYMENT_CONFIRMED" -> ORDER_PAID
        "UNPAID", "PENDING", "PENDING_PAYMENT", "CREATED", "" -> ORDER_PENDING_PAYMENT
        "CLOSED", "CANCELLED", "CANCELED", "EXPIRED" -> ORDER_CLOSED
        "REFUNDING", "REFUND_PENDING", "REFUND_APPROVED", "REFUND_APPLIED" -> ORDER_REFUNDING
        "REFUNDED" -> ORDER_REFUNDED
        else -> raw.trim().uppercase()
    }

    /**
     * Because this maps the normalized state, aliases such as "canceled" or "EXPIRED" also show
     * "已关闭". The fallback shows the original untrimmed `raw`, not the uppercased form.
     */
    fun orderStateLabel(raw: String): String = when (normalizeOrderState(raw)) {
        ORDER_PENDING_PAYMENT -> "待支付"
        ORDER_PAID -> "已支付"
        ORDER_CLOSED -> "已关闭"
        ORDER_REFUNDING -> "退款中"
        ORDER_REFUNDED -> "已退款"
        else -> raw.takeIf { it.isNotBlank() } ?: "未知状态"
    }

    /** 支付尝试状态展示（含对公细状态 + 模拟枚举） */
    fun attemptStatusLabel(status: String): String = when (status.trim().uppercase()) {
        "PENDING_TRANSFER" -> "待转账"
        "PENDING_FINANCE_CONFIRMATION" -> "待财务确认"
        "CREATED" -> "已创建支付尝试"
        "PENDING" -> "支付处理中"
        "SUCCEEDED" -> "支付成功"
        "CONFIRMED" -> "财务已确认"
        "REJECTED" -> "财务未确认"
        "EXPIRED" -> "已超时"
        "CLOSED" -> "已关闭"
        "DUPLICATE" -> "重复支付"
        "FAILED" -> "支付失败"
        else -> status.takeIf { it.isNotBlank() } ?: "处理中"
    }

    /**
     * 是否允许切换支付方式：仅当订单仍待支付、且 attempt 不是已成功/已确认。
     * PAID/CLOSED/REFUND* 一律锁定。
     */
    fun canSwitch(orderState: String, attemptStatus: String = ""): Boolean {
        // Blank or whitespace order states normalize to pending, so they pass this check.
        if (normalizeOrderState(orderState) != ORDER_PENDING_PAYMENT) return false
        val st = attemptStatus.trim().uppercase()
        // Unlike `canPay`, EXPIRED and CLOSED attempts still allow switching. For example, a
        // pending order with an EXPIRED attempt gives `canSwitch` = true but `canPay` = false.
        if (st == "SUCCEEDED" || st == "CONFIRMED") return false
        return true
    }

    /**
     * 是否可发起/继续支付：待支付、且 attempt 非已成功/已确认/已超时/已关闭。
     * 已支付/已关闭/退款中/已退款一律不可再付。
     */
    fun canPay(orderState: String, attemptStatus: String = ""): Boolean {
        if (normalizeOrderState(orderState) != ORDER_PENDING_PAYMENT) return false
        val st = attemptStatus.trim().uppercase()
        // Attempt status is trimmed and uppercased, so " expired " is rejected too. Any other
        // value, including blank or unknown, allows payment while the order is pending.
        if (st == "SUCCEEDED" || st == "CONFIRMED" || st == "EXPIRED" || st == "CLOSED") return false
        return true
    }

    /** 是否属于对公转账体系（含细状态）——非在线自动支付，不得展示为支付成功 */
    fun isBankTransferStatus(status: String): Boolean = when (status.trim().uppercase()) {
        "PENDING_TRANSFER", "PENDING_FINANCE_CONFIRMATION", "CONFIRMED", "REJECTED" -> true
        else -> false
    }

    /** 15 分钟倒计时文本（mm:ss；<=0 → 已超时） */
    fun formatCountdown(remainingMs: Long): String {
        // Any value from 1 to 999 ms is not caught here and renders as "00:00" after truncation.
        if (remainingMs <= 0) return "已超时"
        // Integer division drops partial seconds: 90_500 ms gives 90 s, which renders "01:30".
        val totalSec = remainingMs / 1000
        // Minutes are not capped at 59, so 3_600_000 ms renders "60:00".
        val m = totalSec / 60
        val s = totalSec % 60
        return "%02d:%02d".format(m, s)
    }

    /** 在线支付到期时间戳：创建时间 + 15 分钟 */
    fun onlineExpiresAt(createdAtMs: Long): Long = createdAtMs + ONLINE_EXPIRY_MS

    // ── 退款 72 小时窗口 ──
    const val REFUND_WINDOW_MS = 72L * 60 * 60 * 1000

    /**
     * 由 paidAt(epoch ms) 计算是否仍在 72 小时退款申请窗口内；
     * paidAt 缺失或非正 → false。
     */
    fun isRefundWindowOpen(paidAtMs: Long?, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (paidAtMs == null || paidAtMs <= 0) return false
        // The boundary is inclusive: when `nowMs` equals `paidAtMs` plus 72 hours, this still
        // returns true.
        return nowMs <= paidAtMs + REFUND_WINDOW_MS
    }

    /** 退款窗口截止展示（基于 paidAt 的 72 小时剩余）。 */
    fun refundWindowText(paidAtMs: Long?, nowMs: Long = System.currentTimeMillis()): String {
        // Without a usable `paidAtMs`, a generic rule text is shown instead of a remaining time.
        if (paidAtMs == null || paidAtMs <= 0) return "退款窗口：支付确认后 72 小时内（需财务审批）"
        val end = paidAtMs + REFUND_WINDOW_MS
        val remain = end - nowMs
        return if (remain > 0) {
            "退款窗口剩余 ${formatRefundRemain(remain)}（72 小时内可申请；需财务审批，不承诺自动退款/即时到账）"
        } else {
            "已超出 72 小时退款申请窗口（不可自助申请；如有特殊情况请联系客服）"
        }
    }

    internal fun formatRefundRemain(ms: Long): String {
        // Example: 7_500_000 ms gives h = 2 and m = 5, so "2小时5分".
        val h = ms / (60 * 60 * 1000)
        val m = ms % (60 * 60 * 1000) / 60000
        // The hours part is omitted below one hour, and seconds are truncated, so 59_999 ms shows
        // "0分".
        return (if (h > 0) "${h}小时" else "") + "${m}分"
    }

    /** 解析 ISO 时间为毫秒（空白或失败 → null） */
    fun parseIsoMillis(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        // `Instant.parse` accepts only ISO-8601 instants with a zone designator, such as a
        // trailing Z. Local date-times without an offset throw, and `runCatching` turns that into
        // null.
        return runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
    }

    /** ISO 时间按系统时区格式化为 yyyy-MM-dd HH:mm；解析失败 → — */
    fun formatDateTime(iso: String?): String {
        // A null, blank or unparseable input shows the dash placeholder.
        val ms = parseIsoMillis(iso) ?: return "—"
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        // The device's default time zone is used, so the same instant can show a different
        // wall-clock time on devices set to different zones.
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(fmt)
    }

    fun formatDate(iso: String?): String {
        val ms = parseIsoMillis(iso) ?: return "—"
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        // The calendar day comes from the device zone, so an instant near midnight UTC can fall on
        // a different date than the server's.
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(fmt)
    }

    /** 对公账号展示：已配置且有 accountMasked 显示，否则「未配置（请联系客服）」。 */
    fun bankAccountDisplay(info: BankTransferDetail?): String {
        // A null detail shows the same text as `BANK_TRANSFER_UNCONFIGURED`.
        if (info == null) return "对公转账信息待 server 配置（当前未开通）。"
        val masked = info.accountMasked?.trim().orEmpty()
        // The masked account is shown only when it is non-blank and `configured` is true; either
        // failing gives the contact-support text.
        return if (masked.isNotBlank() && info.configured) masked else "未配置（请联系客服）"
    }

    /** 对公转账是否已配置。 */
    fun bankConfigured(info: BankTransferDetail?): Boolean = info?.configured == true

    /** 判定一个 attempt 状态是否仍处于进行中（已创建/处理中/待转账/待财务确认）。 */
    fun isAttemptActive(attemptStatus: String): Boolean = when (attemptStatus.trim().uppercase()) {
        "CREATED", "PENDING", "PENDING_TRANSFER", "PENDING_FINANCE_CONFIRMATION" -> true
        else -> false
    }

    /**
     * 根据订单状态 + attempt 状态 + 重复支付标记，产出页面提示文案；
     * 关闭态明确「关闭后到账走人工异常处理」。返回 null 表示无需提示。
     */
    fun resultNotice(state: String, attemptStatus: String, duplicate: Boolean): String? {
        // Checks run in priority order: duplicate, then closed order, then expired attempt, then
        // paid order, then failed attempt.
        if (duplicate) return DUPLICATE_NOTICE
        val st = normalizeOrderState(state)
        if (st == ORDER_CLOSED) return TIMEOUT_NOTICE
        val attempt = attemptStatus.trim().uppercase()
        return when {
            attempt == "EXPIRED" -> TIMEOUT_NOTICE
            st == ORDER_PAID -> "支付已确认（dev/simulated，无真实资金）；权益以 server 确认结果为准。"
            attempt == "FAILED" -> "本次支付失败（模拟）；可重新发起支付尝试。"
            else -> null
        }
    }

    /**
     * This has the same text as the "duplicate_payment" branch in `errorMessage`.
     */
    const val DUPLICATE_NOTICE =
        "检测到重复支付：保留一笔有效支付，其余按规则原路退回（模拟），不会重复开通权益。"

    /**
     * 404 且 errorCode 为空或为 Not Found/not_found/route_not_found 时视为支付接口缺失；
     * 其他 404（资源不存在）不当接口缺失处理。
     */
    fun isPaymentEndpointMissing(code: Int, errorCode: String?): Boolean {
        if (code != 404) return false
        // The `errorCode` is compared, not the message. A 404 with "order_not_found" returns
        // false, while a 404 with a null code returns true.
        val msg = errorCode?.trim().orEmpty()
        return msg.isBlank() || msg.equals("Not Found", ignoreCase = true) ||
            msg.equals("not_found", ignoreCase = true) || msg.equals("route_not_found", ignoreCase = true)
    }
}
