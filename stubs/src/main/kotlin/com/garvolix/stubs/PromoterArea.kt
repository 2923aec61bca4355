// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// promoters (apply, exam, commissions, withdrawals) and a user's referrer (bind, unbind, report).
// The stand-in approves a promoter who passes the exam; payouts are only registered.
package com.garvolix.stubs

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** A commission turns withdrawable seven days after the order was paid (T+7). */
private val OBSERVATION: Duration = Duration.ofDays(7)

/** A promoter, found by its user's phone. */
class StubPromoter(
    val id: String,
    val phone: String,
    val promoterCode: String,
    val inviteCode: String,
    val displayName: String,
    val region: String?,
    val createdAt: Instant,
) {
    /** "pending_exam" after applying, "active" once the exam is passed. */
    var status = "pending_exam"
    var examScore: Int? = null
    val commissionRateBps = 2_000
}

/** A user bound to a promoter. */
class Referral(val promoterPhone: String, val boundAt: Instant)

/** A promoter's commission on an order of a user bound to it; its status follows the order. */
class Commission(val id: String, val promoterPhone: String, val order: StubOrder, val preTaxCents: Long) {
    var clawbackReason: String? = null

    fun status(now: Instant) = when {
        clawbackReason != null -> "clawed_back"
        order.paidAt?.plus(OBSERVATION)?.let { !it.isAfter(now) } == true -> "settleable"
        else -> "pending_observation"
    }

    fun toJson(now: Instant) = obj(
        "id" to id, "orderNo" to order.orderNo, "maskedUserPhone" to maskPhone(order.phone), "tierKey" to order.tierKey,
        "tierName" to order.tierName, "preTaxCents" to preTaxCents, "status" to status(now), "clawbackReason" to clawbackReason,
        "observationEndsAt" to order.paidAt?.plus(OBSERVATION)?.toString(),
    )
}

/** A withdrawal request, pending payout (PromoterWithdrawalView). */
class Withdrawal(
    val id: String,
    val promoterPhone: String,
    val amountCents: Long,
    val taxCents: Long,
    val channel: String,
    val accountName: String,
    val accountMasked: String,
    val createdAt: Instant,
) {
    fun toJson() = obj(
        "id" to id, "amountCents" to amountCents, "preTaxCents" to amountCents, "taxWithheldCents" to taxCents,
        "netCents" to amountCents - taxCents, "payoutChannel" to channel, "accountName" to accountName,
        "accountMasked" to accountMasked, "status" to "pending_payout", "createdAt" to createdAt.toString(),
    )
}

/** The exam: stems, options, the right key, and whether a wrong answer fails the exam outright. */
private class ExamQuestion(val id: String, val stem: String, val options: List<String>, val answer: String, val redline: Boolean)

private val exam = listOf(
    ExamQuestion("q1", "推广员可以发展下级并按团队业绩计酬吗？", listOf("可以", "不可以，仅单级推广"), "B", true),
    ExamQuestion("q2", "免费档（¥0）订单的佣金是多少？", listOf("¥0，零现金计酬", "按标准档计"), "A", false),
    ExamQuestion("q3", "可以向用户承诺“必赢”或保证法院采信吗？", listOf("可以", "严禁"), "B", true),
    ExamQuestion("q4", "可以索要用户的验证码替其操作吗？", listOf("严禁", "经同意即可"), "A", true),
    ExamQuestion("q5", "推广物料必须标注什么？", listOf("仅二维码", "“广告”标识、推广员编号及风险提示"), "B", false),
)

private const val PASS_SCORE = 80

/** Individual income tax withheld on a payout (cents): nothing to ¥800, 20% above that to ¥4000, 16% of all beyond. */
private fun payoutTax(cents: Long) = when {
    cents <= 80_000 -> 0L
    cents <= 400_000 -> Math.round((cents - 80_000) * 0.20)
    else -> Math.round(cents * 0.16)
}

fun Router.promoterArea(state: StubState): Unit = with(state.commerce) {
    /** The signed-in account while the promoter service is on; 403 promoter_disabled when a test switched it off. */
    fun Call.promoterAccount(): Account =
        account().also { if (promoterDisabled) throw HttpError(403, "promoter_disabled", "推广员服务未开通") }

    fun Call.promoter(): StubPromoter =
        promoters[promoterAccount().phone] ?: throw HttpError(404, "promoter_not_found", "尚未申请成为推广员")

    /** The active promoter whose promoter code or invite code is [code]. */
    fun promoterByCode(code: String) = promoters.values.firstOrNull {
        it.status == "active" && (it.promoterCode.equals(code, true) || it.inviteCode.equals(code, true))
    }

    fun withdrawableCents(p: StubPromoter, now: Instant) =
        commissions.filter { it.promoterPhone == p.phone && it.status(now) == "settleable" }.sumOf { it.preTaxCents } -
            withdrawals.filter { it.promoterPhone == p.phone }.sumOf { it.amountCents }

    fun promoterJson(p: StubPromoter): JsonObject {
        val now = state.now()
        val mine = commissions.filter { it.promoterPhone == p.phone }
        val paid = withdrawals.filter { it.promoterPhone == p.phone }
        return obj(
            "id" to p.id, "status" to p.status, "promoterCode" to p.promoterCode, "inviteCode" to p.inviteCode,
            "displayName" to p.displayName, "region" to p.region, "examPassed" to (p.status == "active"),
            "examScore" to p.examScore, "commissionRateBps" to p.commissionRateBps, "createdAt" to p.createdAt.toString(),
            "stats" to obj(
                "attributedUsersCount" to referrals.values.count { it.promoterPhone == p.phone },
                "paidOrdersCount" to mine.count { it.clawbackReason == null },
                "pendingCents" to mine.filter { it.status(now) == "pending_observation" }.sumOf { it.preTaxCents },
                "withdrawableCents" to withdrawableCents(p, now),
                "withdrawnTotalCents" to paid.sumOf { it.amountCents },
                "preTaxCents" to mine.filter { it.clawbackReason == null }.sumOf { it.preTaxCents },
                "taxWithheldCents" to paid.sumOf { it.taxCents },
                "netCents" to paid.sumOf { it.amountCents - it.taxCents },
                "openComplaintsCount" to complaints.count { it["promoterPhone"] == p.phone },
            ),
        )
    }

    fun referrerJson(phone: String): JsonObject {
        val r = referrals[phone] ?: return obj("bound" to false)
        val p = promoters.getValue(r.promoterPhone)
        return obj(
            "bound" to true,
            "referrer" to obj(
                "promoterCode" to p.promoterCode, "inviteCode" to p.inviteCode,
                "displayNameMasked" to p.displayName.take(1) + "**", "region" to p.region, "boundAt" to r.boundAt.toString(),
            ),
        )
    }

    // PromoterMeResponse: the promoter, or status "unapplied".
    get("/api/v1/promoter/me") { call ->
        val account = call.promoterAccount()
        promoters[account.phone]?.let { obj("promoter" to promoterJson(it)) } ?: obj("status" to "unapplied")
    }

    // PromoterApplyRequest(displayName, region?, agreements) → PromoterMeResponse; all four agreements
    // must be accepted. The promoter then takes the exam.
    post("/api/v1/promoter/apply") { call ->
        val account = call.promoterAccount()
        if (account.phone in promoters) throw HttpError(409, "already_applied", "已提交推广员申请")
        val name = call.required("displayName").trim()
        if (name.length < 2) throw HttpError(400, "validation_error", "展示称呼至少 2 个字")
        val agreements = call.body["agreements"] as? JsonObject
        val keys = listOf("serviceAgreement", "commissionRules", "dataPrivacy", "adCompliance")
        if (keys.any { (agreements?.get(it) as? JsonPrimitive)?.booleanOrNull != true }) {
            throw HttpError(400, "validation_error", "须逐份同意全部 4 份合规协议")
        }
        val n = next()
        val p = StubPromoter(
            state.newId("pr_"), account.phone, "GP%06d".format(n), state.newId("").take(6).uppercase(),
            name, call.string("region")?.takeIf { it.isNotBlank() }, state.now(),
        )
        promoters[account.phone] = p
        obj("promoter" to promoterJson(p))
    }

    // PromoterExamResponse: the pass score, the key points and the questions (without their answers).
    get("/api/v1/promoter/exam") { call ->
        call.promoter()
        obj(
            "passScore" to PASS_SCORE,
            "keyPoints" to listOf(
                "单级推广、零入门费，严禁发展下级或团队计酬。",
                "严禁承诺必赢、保证法院采信或任何收入保证。",
                "严禁索要用户验证码、代操作或私下收取协议款。",
            ),
            "questions" to exam.map { q ->
                obj(
                    "id" to q.id, "stem" to q.stem, "isRedline" to q.redline,
                    "options" to q.options.mapIndexed { i, text -> obj("key" to ('A' + i).toString(), "text" to text) },
                )
            },
        )
    }

    // PromoterExamSubmitRequest(answers) → PromoterExamSubmitResponse: scored by the key; a wrong
    // red-line answer fails whatever the score. Passing makes the promoter active.
    post("/api/v1/promoter/exam/submit") { call ->
        val p = call.promoter()
        val answers = call.body["answers"] as? JsonObject ?: JsonObject(emptyMap())
        fun right(q: ExamQuestion) = (answers[q.id] as? JsonPrimitive)?.content == q.answer
        val score = 100 * exam.count(::right) / exam.size
        val failedRedline = exam.filter { it.redline && !right(it) }.map { it.id }
        val passed = score >= PASS_SCORE && failedRedline.isEmpty()
        if (passed) {
            p.status = "active"
            p.examScore = score
        }
        obj(
            "passed" to passed, "score" to score, "passScore" to PASS_SCORE, "redlineFailed" to failedRedline.isNotEmpty(),
            "failedRedlineIds" to failedRedline, "promoter" to promoterJson(p),
        )
    }

    // PromoterCommissionsResponse: the promoter's commissions and their sums.
    get("/api/v1/promoter/commissions") { call ->
        val p = call.promoter()
        val now = state.now()
        val mine = commissions.filter { it.promoterPhone == p.phone }
        obj(
            "items" to mine.reversed().map { it.toJson(now) },
            "summary" to obj(
                "preTaxCents" to mine.filter { it.clawbackReason == null }.sumOf { it.preTaxCents },
                "pendingCents" to mine.filter { it.status(now) == "pending_observation" }.sumOf { it.preTaxCents },
                "withdrawableCents" to withdrawableCents(p, now),
            ),
        )
    }

    get("/api/v1/promoter/withdrawals") { call ->
        val p = call.promoter()
        if (!payoutConfigured) throw HttpError(503, "payout_not_configured", "提现打款渠道未配置")
        obj("items" to withdrawals.filter { it.promoterPhone == p.phone }.reversed().map { it.toJson() })
    }

    // PromoterWithdrawalRequest → PromoterWithdrawalResponse: an active promoter's request up to what
    // is withdrawable, registered pending payout with the tax withheld.
    post("/api/v1/promoter/withdrawals") { call ->
        val p = call.promoter()
        if (!payoutConfigured) throw HttpError(503, "payout_not_configured", "提现打款渠道未配置")
        if (p.status != "active") throw HttpError(403, "promoter_not_active", "推广员尚未开通")
        val amount = call.long("amountCents") ?: throw HttpError(400, "validation_error", "amountCents is required")
        val available = withdrawableCents(p, state.now())
        if (amount <= 0 || amount > available) {
            val yuan = "%d.%02d".format(available / 100, available % 100)
            throw HttpError(409, "insufficient_balance", "可提现余额不足（当前可提现 $yuan 元）")
        }
        val w = Withdrawal(
            state.newId("wd_"), p.phone, amount, payoutTax(amount), call.required("payoutChannel"),
            call.required("accountName"), call.required("accountMasked"), state.now(),
        )
        withdrawals += w
        obj("withdrawal" to w.toJson())
    }

    get("/api/v1/promoter/my-referrer") { call ->
        referrerJson(call.promoterAccount().phone)
    }

    // PromoterBindRequest(code, consent) → PromoterReferrerResponse: with explicit consent, to an
    // active promoter other than oneself, once.
    post("/api/v1/promoter/bind") { call ->
        val account = call.promoterAccount()
        if ((call.body["consent"] as? JsonPrimitive)?.booleanOrNull != true) {
            throw HttpError(400, "validation_error", "须明示同意后方可绑定推荐人")
        }
        if (account.phone in referrals) throw HttpError(409, "already_bound", "已绑定推荐人")
        val p = promoterByCode(call.required("code").trim()) ?: throw HttpError(404, "promoter_not_found", "推荐码无效或推广员未开通")
        if (p.phone == account.phone) throw HttpError(400, "validation_error", "不能绑定本人的推荐码")
        referrals[account.phone] = Referral(p.phone, state.now())
        referrerJson(account.phone)
    }

    post("/api/v1/promoter/unbind") { call ->
        val account = call.promoterAccount()
        referrals.remove(account.phone) ?: throw HttpError(409, "not_bound", "当前未绑定推荐人")
        obj("ok" to true, "unbound" to true)
    }

    // PromoterComplaintRequest(promoterCode, category, detail) → PromoterComplaintResponse.
    post("/api/v1/promoter/complaints") { call ->
        val account = call.promoterAccount()
        val code = call.required("promoterCode").trim()
        val p = promoters.values.firstOrNull { it.promoterCode.equals(code, true) || it.inviteCode.equals(code, true) }
            ?: throw HttpError(404, "promoter_not_found", "未找到该推广员")
        val complaint = mapOf(
            "id" to state.newId("pc_"), "promoterPhone" to p.phone, "reporterPhone" to account.phone,
            "category" to call.required("category"), "detail" to call.required("detail"), "createdAt" to state.now().toString(),
        )
        complaints += complaint
        obj("id" to complaint["id"], "status" to "open")
    }
}
