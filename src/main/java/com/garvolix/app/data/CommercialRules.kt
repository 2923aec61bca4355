/*
 * Pure, stateless helpers for the commercial screens. They turn HTTP status and error pairs into
 * user-facing text and service states, parse and format money, validate invoice title input,
 * compute commission withholding and invoice tax splits, mask sensitive fields, map status strings
 * to labels, and normalise loosely shaped exam questions. Money moves as Long cents:
 * parseYuanToCents produces cents, and formatCentsYuan and the breakdown functions consume them.
 * The only fields are two precompiled regexes used by validateInvoiceTitleInput, so calls are
 * independent and need no particular order.
 */
package com.garvolix.app.data

import kotlin.math.roundToLong
import kotlinx.serialization.json.contentOrNull

// 商业化纯逻辑（金额格式化/解析、发票抬头校验、计费/发票/推广员服务未开通状态判定）

object CommercialRules {
    /** 通用错误码映射为用户文案。 */
    fun commercialErrorMessage(code: Int, error: String?, message: String?, retryAfterSec: Int?): String = when (code) {
        // Known 400 error codes get fixed text. invalid_input and validation_error prefer the
        // server message, and any other error falls back to the server message, then generic text.
        400 -> when (error) {
            "invalid_input", "validation_error" -> message ?: "输入格式有误，请检查后重试"
            "invalid_tax_no" -> "企业发票抬头必须填写有效的 15/18/20 位纳税人识别号。"
            "id_number_forbidden" -> "数电票不采集自然人身份证件号码。"
            "raw_payment_credential_forbidden" -> "严禁提交完整卡号/CVV/支付密码；发票抬头只填写开票所需信息。"
            else -> message ?: "请求参数不合法，请检查输入"
        }
        401 -> "登录已过期，请重新验证"
        403 -> when (error) {
            "billing_disabled" -> "支付/账单服务未开通（当前环境暂不可用）；不提供可支付或可开票能力。"
            "promoter_disabled" -> "推广员服务未开通（当前环境暂不可用）；不提供申请、佣金或提现能力。"
            else -> message ?: "当前账号暂无权限执行此操作"
        }
        404 -> message ?: "未找到对应记录或接口暂未开放"
        409 -> when (error) {
            "already_invoiced" -> "该订单已有有效数电票，如需重开请先申请红冲"
            "already_bound" -> "已绑定推荐人，如需更换请先解绑"
            "invoice_red_flush_required" -> "该订单已开具发票，退款已触发红冲前置校验"
            "has_invoices" -> "该抬头已有开票记录，不可删除"
            "title_in_use" -> "该抬头已有开票记录，不可删除"
            "already_paid" -> "订单已支付，请勿重复支付"
            else -> message ?: "状态冲突，请刷新后重试"
        }
        422 -> when (error) {
            "personal_special_invoice_forbidden" -> "自然人禁开专票：增值税专用发票仅限企业抬头（M2），个人抬头仅可申请电子普通发票。"
            else -> message ?: "当前内容不符合业务规则"
        }
        // The server message is ignored for 429. With retryAfterSec = 30 the seconds are put into
        // the suffix; null gives a generic try-later suffix.
        429 -> "操作过于频繁${retryAfterSec?.let { "，请 $it 秒后再试" } ?: "，请稍后再试"}"
        // Unlike most codes, 503 never shows the server message, even for unknown errors.
        503 -> when (error) {
            "payment_channel_not_configured" -> "支付渠道未配置：支付/退款服务暂不可用；不展示可支付/已支付假状态。"
            "invoice_provider_not_configured" -> "发票服务未开通：未接真实税务/发票 provider；模拟数电票仅 dev/test。"
            "payout_not_configured" -> "提现打款渠道未配置：仅登记提现申请（待打款），不承诺到账时间。"
            else -> "服务暂不可用，请稍后重试"
        }
        else -> message ?: "服务暂时不可用（$code）"
    }
    /** 根据 code/error 判计费、推广员、提现、发票、支付服务是否停用或未配置。 */
    fun isBillingDisabled(code: Int, error: String?): Boolean = code == 403 && error == "billing_disabled"
    /**
     * Each predicate needs both code and error to match exactly. These are the same five pairs
     * that serviceStateFromError maps to DISABLED.
     */
    fun isPromoterDisabled(code: Int, error: String?): Boolean = code == 403 && error == "promoter_disabled"
    fun isPayoutUnconfigured(code: Int, error: String?): Boolean = code == 503 && error == "payout_not_configured"
    fun isInvoiceUnconfigured(code: Int, error: String?): Boolean = code == 503 && error == "invoice_provider_not_configured"
    fun isPaymentUnconfigured(code: Int, error: String?): Boolean = code == 503 && error == "payment_channel_not_configured"

    /** 脱敏抬头编辑时的提示。
     *  展示现有脱敏值，明确告知用户保存将新建一条抬头，需重新输入完整信息。 */
    fun maskedTitleEditHint(title: InvoiceTitle): String {
        // The takeIf keeps blank or null tax numbers away from maskTaxNo, which would otherwise
        // return its personal label; here they show an em dash instead.
        val taxMasked = title.resolvedTaxNo()?.takeIf { it.isNotBlank() }?.let { maskTaxNo(it) } ?: "—"
        // A server-supplied masked email is preferred; only when it is missing or blank is the raw
        // email masked locally.
        val emailMasked = title.emailMasked?.takeIf { it.isNotBlank() } ?: maskEmail(title.email)
        // The bank account keeps its first and last four characters around the asterisks.
        val bankMasked = title.resolvedBankAccount()?.takeIf { it.isNotBlank() }?.let {
            "${it.take(4)}****${it.takeLast(4)}"
        } ?: "—"
        return "当前抬头（脱敏）：税号 $taxMasked · 邮箱 $emailMasked · 收款账号 $bankMasked；" +
            "保存将按脱敏信息新建一条抬头，需重新输入完整税号/邮箱。"
    }

    /** 金额格式化 ¥1234.56（分→元）。 */
    fun formatCentsYuan(cents: Long): String {
        // Sign and magnitude are split so the fen part pads correctly: -5 gives "-¥0.05" and
        // 123456 gives "¥1234.56".
        val sign = if (cents < 0) "-" else ""
        val absCents = kotlin.math.abs(cents)
        val yuan = absCents / 100
        val fen = absCents % 100
        return "$sign¥$yuan." + fen.toString().padStart(2, '0')
    }

    /** 一键复制的推广语：含「广告」标识、推广员编号、专属码与风险提示；fullName 为空时不署名。 */
    fun buildPromotionPhrase(code: String, fullName: String?, inviteCode: String): String =
        "【广告｜推广员编号：$code】" +
            (fullName?.trim()?.takeIf { it.isNotBlank() }?.let { "$it 推荐：" } ?: "") +
            "GarvoLix 帮助双方把口头约定整理成可复核确认文书；专属码 $inviteCode 仅用于安装与归因，" +
            "不构成协议邀请、不可用于签署。（风险提示：佣金按成功付费订单结算，收入不保证。）"

    /**
     * 金额输入 yuan → cents（默认 0.01~50000.00）。
     * - 最多两位小数；默认最小 1 分；最大 5,000,000 分（50,000 元）
     * - 非法输入（非数字/三位及以上小数/溢出/超出范围）返回 null
     */
    fun parseYuanToCents(raw: String, minCents: Long = 1L, maxCents: Long = 5_000_000L): Long? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // The scale check uses BigDecimal's own scale, so "1.50" (scale 2) passes while "1.500"
        // (scale 3) is rejected even though the values are equal.
        val d = s.toBigDecimalOrNull() ?: return null
        // 超过两位小数 → null
        if (d.scale() > 2) return null
        // Multiplying by 100 leaves an integral value once the scale is at most 2. longValueExact
        // throws on overflow, and that is turned into null; for example "12.34" becomes 1234.
        val cents = d.multiply(java.math.BigDecimal(100)).let {
            try { it.longValueExact() } catch (e: Throwable) { null }
        } ?: return null
        // Both bounds are inclusive. With the defaults, "0" is rejected, "50000" gives 5,000,000
        // and is accepted, and "50000.01" is rejected.
        if (cents < minCents || cents > maxCents) return null
        return cents
    }

    /**
     * serviceStateFromError only produces DISABLED or UNKNOWN.
     */
    enum class CommercialServiceState { UNKNOWN, ENABLED, DISABLED }

    /** 计费/发票/推广员服务的 disabled / 未配置错误码 → 服务状态。 */
    fun serviceStateFromError(code: Int, error: String?): CommercialServiceState {
        // Anything not in these two sets, including successful codes, yields UNKNOWN rather than
        // ENABLED.
        if (code == 403 && error in setOf("billing_disabled", "promoter_disabled")) return CommercialServiceState.DISABLED
        if (code == 503 && error in setOf("payment_channel_not_configured", "invoice_provider_not_configured", "payout_not_configured")) return CommercialServiceState.DISABLED
        return CommercialServiceState.UNKNOWN
    }

    /** 佣金代扣税：传入已扣税或实发时以其为准；否则估算，税前 ≤800 元=0、≤4000 元=(税前-800)×20%、>4000 元=税前×16%。 */
    fun calculateCommissionTaxBreakdown(
        preTaxCents: Long,
        taxWithheldCents: Long? = null,
        netCents: Long? = null,
    ): CommissionTaxBreakdown {
        // A negative pre-tax amount is clamped to 0, so every derived value stays within 0..gross.
        val gross = preTaxCents.coerceAtLeast(0)
        val withheld: Long
        val net: Long
        when {
            // When both values are supplied they are only clamped at zero, so withheld plus net
            // need not equal gross.
            taxWithheldCents != null && netCents != null -> {
                withheld = taxWithheldCents.coerceAtLeast(0)
                net = netCents.coerceAtLeast(0)
            }
            // With one value supplied, it is clamped into 0..gross and the other is the remainder.
            taxWithheldCents != null -> {
                withheld = taxWithheldCents.coerceIn(0, gross)
                net = (gross - withheld).coerceAtLeast(0)
            }
            netCents != null -> {
                net = netCents.coerceIn(0, gross)
                withheld = (gross - net).coerceAtLeast(0)
            }
            else -> {
                // Thresholds are in cents (80,000 = 800 yuan, 400,000 = 4000 yuan), rounded
                // HALF_UP to whole cents. Gross 300,000 withholds 220,000 × 0.20 = 44,000, leaving
                // 256,000. Gross 500,000 withholds 80,000, leaving 420,000.
                withheld = when {
                    gross <= 80_000L -> 0L
                    gross <= 400_000L ->
                        java.math.BigDecimal(gross - 80_000L)
                            .multiply(java.math.BigDecimal("0.20"))
                            .setScale(0, java.math.RoundingMode.HALF_UP).toLong()
                    else ->
                        java.math.BigDecimal(gross)
                            .multiply(java.math.BigDecimal("0.16"))
                            .setScale(0, java.math.RoundingMode.HALF_UP).toLong()
                }.coerceIn(0, gross)
                net = (gross - withheld).coerceAtLeast(0)
            }
        }
        return CommissionTaxBreakdown(gross, withheld, net)
    }

    /** 含税金额按税率拆分价税（rate > 1 视为百分数，负数回退 6%）。 */
    fun calculateInvoiceTaxBreakdown(
        totalCents: Long,
        rate: Double = 0.06,
    ): InvoiceTaxBreakdown {
        val gross = totalCents.coerceAtLeast(0)
        // A rate above 1 is read as a percentage (6 → 0.06, 13 → 0.13) and a negative rate becomes
        // 0.06. Exactly 1.0 stays 100%.
        val effectiveRate = when {
            rate > 1.0 -> rate / 100.0
            rate < 0.0 -> 0.06
            else -> rate
        }
        // Computed in Double, then rounded: 10,600 at 6% gives 10600 / 1.06 = 10,000 excluding tax
        // and 600 tax, so the two parts always sum to gross.
        val excl = (gross / (1.0 + effectiveRate)).roundToLong().coerceIn(0, gross)
        val tax = (gross - excl).coerceAtLeast(0)
        // 0.06 becomes the label 6, followed by the fixed suffix.
        val pct = (100.0 * effectiveRate).roundToLong()
        return InvoiceTaxBreakdown(
            exclTaxCents = excl,
            taxCents = tax,
            totalCents = gross,
            rateLabel = "$pct%（示例）",
        )
    }

    /**
     * 返回「人类可读」发票抬头校验错误（null=合法）。
     * - 名称：≥2 字符（公司/个人均拒绝过短）
     * - 公司纳税人识别号：15 / 18 / 20 位大写字母数字（个人可为空）
     * - 邮箱：简单格式
     */
    fun validateInvoiceTitleInput(
        type: String,
        name: String,
        taxNo: String,
        email: String,
    ): InvoiceTitleValidation {
        // Only "company" or "enterprise" (any case) counts as a company; every other type is
        // treated as personal and skips the tax-number check.
        val isCompany = type.equals("company", ignoreCase = true) || type.equals("enterprise", ignoreCase = true)
        val n = name.trim()
        // Uppercasing before the regex means lowercase letters in a tax number are accepted.
        val t = taxNo.trim().uppercase()
        val e = email.trim()
        // All three errors are computed independently so every field can show its error at once,
        // and valid requires all of them to be null. Length is counted in UTF-16 chars after
        // trimming.
        val nameError = if (n.length < 2) if (isCompany) "企业名称至少 2 个字" else "个人姓名至少 2 个字" else null
        val taxError = if (isCompany && !TAX_NO_REGEX.matches(t)) "请输入 15 / 18 / 20 位大写字母或数字纳税人识别号" else null
        // The email is checked for both types. The pattern needs one @, no whitespace, and a dot
        // after the @.
        val emailError = if (!EMAIL_REGEX.matches(e)) "请输入有效的交付邮箱" else null
        return InvoiceTitleValidation(
            valid = nameError == null && taxError == null && emailError == null,
            nameError = nameError,
            taxNoError = taxError,
            emailError = emailError,
        )
    }

    /** 个人抬头不得开专票。 */
    fun canIssueInvoiceType(titleType: String, invoiceType: String): Boolean {
        // The personal check is an exact, case-insensitive match, while "special" may appear
        // anywhere in the invoice type. So "personal" with "vat_special" is refused, and a company
        // title is always allowed.
        val isPersonal = titleType.equals("personal", ignoreCase = true)
        val isSpecial = invoiceType.contains("special", ignoreCase = true)
        return !(isPersonal && isSpecial)
    }

    // ── 脱敏 & 标签 ────────────────────────────────

    fun maskTaxNo(raw: String?): String {
        // A blank value returns the personal label and values of eight or fewer characters are
        // returned unmasked. An 18-character number becomes the first 4, ****, then the last 4.
        val s = raw?.trim().orEmpty()
        if (s.isBlank()) return "个人（无需税号）"
        if (s.length <= 8) return s
        return s.take(4) + "****" + s.takeLast(4)
    }

    fun maskEmail(raw: String?): String {
        val s = raw?.trim().orEmpty()
        val at = s.indexOf('@')
        if (at <= 0) return if (s.isBlank()) "—" else s
        val local = s.substring(0, at)
        val domain = s.substring(at)
        val visible = if (local.length >= 2) local.take(2) else local.take(1)
        return "$visible***$domain"
    }

    /**
     * Matching ignores case; an unknown non-blank channel is shown verbatim.
     */
    fun channelLabel(channel: String): String = when (channel.uppercase()) {
        "DIGITAL_RMB" -> "数字人民币（试点）"
        "CORPORATE" -> "对公转账（企业 M2）"
        "WECHAT" -> "微信支付"
        "ALIPAY" -> "支付宝"
        "UNIONPAY", "BANK" -> "云闪付·银联卡"
        else -> channel.ifBlank { "未知渠道" }
    }

    /**
     * 各支付渠道的授权提交内容、不采集内容与授权说明。
     * 不收集完整卡号、CVV、支付密码。
     */
    fun channelAuthDescription(channel: String): Triple<String, String, String> = when (channel.uppercase()) {
        "WECHAT" -> Triple(
            "微信支付用户授权标识（token）、脱敏显示标签与支付结果",
            "完整银行卡号、CVV 安全码、支付密码及微信社交关系",
            "模拟跳转微信支付完成授权。仅支付渠道，不参与邀请/通知/签署。",
        )
        "ALIPAY" -> Triple(
            "支付宝授权令牌（token）、脱敏账户及协议标识",
            "完整银行卡号、CVV 安全码及支付宝支付密码",
            "模拟跳转支付宝安全授权页完成授权。",
        )
        "BANK", "UNIONPAY" -> Triple(
            "银联/发卡行安全页生成的支付令牌（token）与卡尾号",
            "完整银行卡号、有效期、CVV 安全码及银行取款/支付密码",
            "在银联/银行托管安全页完成授权；平台绝不采集卡号、CVV 或密码。",
        )
        "CORPORATE" -> Triple(
            "已认证企业对公账户核销标识",
            "网银 U 盾密码或经办人私密凭据",
            "需企业认证，订单通过银行流水号对公核销。",
        )
        "DIGITAL_RMB" -> Triple(
            "试点子钱包推送标识与支付结果",
            "个人身份证明原件及银行卡密码",
            "在数字人民币 App 确认子钱包推送（仅试点地区可用）。",
        )
        else -> Triple(
            "支付宝授权令牌（token）、脱敏账户及协议标识",
            "完整银行卡号、CVV 安全码及支付宝支付密码",
            "模拟跳转支付宝安全授权页完成授权。",
        )
    }

    /**
     * Matching ignores case. An unknown non-blank status is shown raw, and a blank one reads as
     * pending payment.
     */
    fun orderStatusLabel(status: String): String = when (status.lowercase()) {
        "paid" -> "模拟支付完成（未接真实支付）"
        "pending" -> "待支付"
        "failed" -> "支付失败"
        "refunded" -> "已退款"
        "closed" -> "已关闭"
        "refund_pending" -> "退款处理中"
        "processing" -> "履约中"
        "created" -> "已下单"
        else -> status.ifBlank { "待支付" }
    }

    /**
     * A blank status reads as not invoiced; other unknown values are shown raw.
     */
    fun invoiceStatusLabel(status: String): String = when (status.lowercase()) {
        "issued" -> "模拟数电票已生成（未接真实税务）"
        "red", "red_flushed" -> "已红冲"
        "red_flushing", "redding" -> "红冲中"
        "applying" -> "申请中"
        "issuing" -> "开票中"
        "failed" -> "开票失败"
        else -> status.ifBlank { "未开票" }
    }

    /**
     * Several raw statuses collapse onto one label. The empty string is matched explicitly, and
     * unknown values are returned unchanged.
     */
    fun promoterStatusLabel(status: String): String = when (status.lowercase()) {
        "approved" -> "已开通"
        "pending_review" -> "审核中"
        "reviewing" -> "审核中"
        "rejected" -> "审核未通过"
        "pending_exam" -> "待培训与考试"
        "exam_required" -> "待培训与考试"
        "exam_passed" -> "审核中"
        "active" -> "已开通"
        "frozen" -> "已冻结"
        "suspended" -> "已冻结"
        "revoked" -> "已清退"
        "unapplied", "none", "" -> "未申请"
        "applied" -> "待培训与考试"
        else -> status
    }

    /**
     * A blank status reads as processing; the pending statuses map to the T+7 observation label.
     */
    fun commissionStatusLabel(status: String): String = when (status.lowercase()) {
        "settled" -> "已结算"
        "pending_observation", "pending" -> "观察期（T+7）"
        "settleable" -> "可提现"
        "paid" -> "已结算"
        "clawed_back" -> "已扣回"
        else -> status.ifBlank { "处理中" }
    }

    /**
     * Failed and rejected withdrawals both read as returned; a blank status reads as processing.
     */
    fun withdrawalStatusLabel(status: String): String = when (status.lowercase()) {
        "paid" -> "已打款"
        "pending", "pending_payout" -> "待打款"
        "failed", "rejected" -> "已退回"
        else -> status.ifBlank { "处理中" }
    }

    /** 考试题目映射（类型保持宽容：
     *  id/stem/title/question/prompt 与 options/choices（字符串或带 key/text 的对象））。 */
    fun examQuestionsFromRaw(raw: List<PromoterExamQuestionRaw>): List<PromoterExamQuestionItem> =
        raw.mapIndexed { i, q ->
            val qid = q.id.ifBlank { "q${i + 1}" }
            // The stem is the first non-blank of stem, title, question and prompt. A blank id
            // becomes the 1-based "q1", "q2" and so on.
            val stem = q.stem.ifBlank { q.title.ifBlank { q.question.ifBlank { q.prompt } } }
            // options wins unless it is empty, then choices is used. Each option's fallback key is
            // a letter from its index: A, B, C and so on.
            val opts = (if (q.options.isEmpty()) q.choices else q.options).mapIndexed { oi, o ->
                when (o) {
                    is kotlinx.serialization.json.JsonPrimitive ->
                        PromoterExamOptionItem(('A' + oi).toString(), o.contentOrNull ?: "")
                    is kotlinx.serialization.json.JsonObject -> {
                        // The key is taken from key, then id, then the index letter; the text from
                        // text, then label, then the key. Arrays and other elements keep the
                        // letter key with their JSON string as text.
                        val key = (o["key"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
                            ?: (o["id"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
                            ?: ('A' + oi).toString()
                        val text = (o["text"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
                            ?: (o["label"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
                            ?: key
                        PromoterExamOptionItem(key, text)
                    }
                    else -> PromoterExamOptionItem(('A' + oi).toString(), o.toString())
                }
            }
            // A question counts as redline if either source flag is set.
            PromoterExamQuestionItem(qid, stem, q.isRedline || q.redline, opts)
        }

    /**
     * The whole string must be exactly 15, 18 or 20 uppercase letters or digits.
     */
    private val TAX_NO_REGEX = Regex("^[0-9A-Z]{15}$|^[0-9A-Z]{18}$|^[0-9A-Z]{20}$")
    private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
}
