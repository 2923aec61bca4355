/*
 * Drives the billing, payment-method, invoice, promoter and referral journeys through the app's
 * screens under Robolectric. Setup runs directly through Graph.commercialRepo via asUser, and
 * state the app cannot reach is forced through StubBackend controls. The helpers build on each
 * other: newOrder creates an order, paidOrder marks it paid through StubBackend.payOrder, and
 * activePromoter returns a usable promoter code. Each test then opens a signed-in UI with
 * startSignedIn and acts on visible labels. Tests that flip a commerce gate switch it back in a
 * finally block, so the gate is restored even when an assertion fails.
 */
package com.garvolix.app.ui

import android.content.ClipboardManager
import com.garvolix.app.Graph
import com.garvolix.app.StubBackend
import com.garvolix.app.UiDriver
import com.garvolix.app.closeApps
import com.garvolix.app.data.BillingOrder
import com.garvolix.app.data.CommercialRepository
import com.garvolix.app.data.CreateInvoiceTitleRequest
import com.garvolix.app.data.EnterpriseCertSubmitRequest
import com.garvolix.app.data.PromoterAgreementGate
import com.garvolix.app.newPhone
import com.garvolix.app.signIn
import com.garvolix.app.startSignedIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Billing, payment, invoice and promoter jobs (J35-J39), through MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class BillingJobsTest {
    /**
     * JUnit creates a new instance for each test method, so this runs once per test and every test
     * signs in with its own phone.
     */
    private val phone = newPhone()

    @After
    fun close() = closeApps()

    /** Signs [user] in through the app's repository and runs [block] with the commercial repository. */
    private fun <T> asUser(user: String, block: suspend CommercialRepository.() -> T): T {
        // The sign-in must come before block, because the repository calls inside it act as
        // whichever account is signed in.
        signIn(user)
        // runBlocking lets suspend repository calls run from plain test code and hands back
        // block's value, for example the promoter code from activePromoter.
        return runBlocking { Graph.commercialRepo.block() }
    }

    /**
     * getOrThrow turns a failed Result into a thrown exception, so a refused order fails the test
     * here rather than later.
     */
    private suspend fun CommercialRepository.newOrder(tier: String = "tier_basic"): BillingOrder =
        createOrder(tier, "ALIPAY").getOrThrow().resolved()

    /** A new order, paid through the stub's control: no call of the app pays. */
    private suspend fun CommercialRepository.paidOrder(tier: String = "tier_basic"): BillingOrder =
        newOrder(tier).also { StubBackend.payOrder(it.id) }

    /** Applies as a promoter, passes the exam and answers the promoter code. */
    private suspend fun CommercialRepository.activePromoter(): String {
        // All four agreement flags are true. j38 shows that the screen refuses an application
        // until every one of the four agreements is ticked.
        applyPromoter("李推广", "上海", PromoterAgreementGate(true, true, true, true)).getOrThrow()
        // These answers pass. j38 shows that answering q1 with A, with the other answers
        // unchanged, scores 80 and fails, so q1 must stay B.
        submitPromoterExam(mapOf("q1" to "B", "q2" to "A", "q3" to "B", "q4" to "A", "q5" to "B")).getOrThrow()
        // The returned code is what a referred user binds to in j38 and what j39 types into the
        // referral field.
        return getPromoterMe().getOrThrow().resolvedPromoterCode()
    }

    /**
     * Reads the text of the first clip item. If there is no clip, the safe calls yield null and
     * toString gives the text "null", so the equality assertions fail instead of throwing.
     */
    private fun clipboard() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        .primaryClip?.getItemAt(0)?.text.toString()

    /**
     * Waiting for the order list heading here lets each caller click on the billing screen
     * straight away.
     */
    private fun UiDriver.openBilling() {
        click("マイページ")
        click("支付设置与服务费账单")
        waitFor("服务费订单")
    }

    private fun UiDriver.openPromoterCenter() {
        click("マイページ")
        click("进入推广员中心（叠加身份）")
    }

    @Test
    fun j35_bindsMethodsAndANewOrderOpensItsPaymentPage() {
        val ui = startSignedIn(phone)
        ui.openBilling()
        // Two bindings are needed so that one can be made the default and the other then unbound.
        repeat(2) {
            ui.click("授权绑定支付宝")
            ui.click("确认授权")
            ui.waitFor("模拟授权绑定")
        }
        ui.waitFor("设默认")
        ui.click("设默认")
        ui.waitFor("默认支付方式已更新")
        ui.click("停用")
        ui.click("确认解绑")
        ui.waitFor("已解绑该支付方式")
        // Once one of the two methods is unbound, the remaining one is expected to be the default,
        // so no set-default button may remain.
        ui.waitUntil("the remaining method is the default") { !ui.has("设默认") }
        ui.waitFor("支付宝 · 默认")

        ui.click("确认并下单")
        // The toggles are counted at run time and the last two are ticked. With 4 toggles, for
        // example, indexes 2 and 3 are ticked.
        val n = ui.toggles().size
        ui.toggle(n - 2)
        ui.toggle(n - 1)
        ui.click("确认下单")
        ui.waitFor("支付（第一阶段·模拟）")
        ui.waitFor("订单状态：待支付")
        ui.waitFor("基础服务档")
    }

    @Test
    fun j35_billingSwitchedOffShowsTheUnavailableCardInTheProfile() {
        // The gate is switched off before the UI starts, so the profile is built with billing
        // unavailable from the start.
        StubBackend.commerceGates("billingDisabled" to true)
        try {
            val ui = startSignedIn(phone)
            ui.click("マイページ")
            ui.waitFor("支付/账单服务未开通")
            assertFalse(ui.has("支付设置与服务费账单"))
        } finally {
            StubBackend.commerceGates("billingDisabled" to false)
        }
    }

    @Test
    fun j36_theAppCannotPayButAPaidOrderAppliesForAnInvoiceAndARefund() {
        val ui = startSignedIn(phone)
        // The order is created after startSignedIn, so it belongs to the account already signed in
        // and needs no asUser call.
        val order = runBlocking { Graph.commercialRepo.newOrder() }
        ui.openBilling()
        ui.click("去支付")
        // No enterprise certification was done for this account, so the bank-transfer option must
        // be absent.
        ui.waitFor("未完成企业认证：不显示对公转账入口")
        assertFalse(ui.has("对公转账（企业认证）"))
        ui.click("创建支付尝试")
        ui.click("模拟支付失败")
        ui.waitFor("本次支付失败（模拟）")
        ui.click("按当前选择方式切换支付尝试")
        ui.waitFor("支付尝试：支付处理中")
        // Even the simulated success button leaves the attempt failed and the order still pending,
        // because the app itself never marks anything paid.
        ui.click("模拟支付成功（dev/simulated）")
        ui.waitFor("支付尝试：支付失败")
        ui.waitFor("订单状态：待支付")
        ui.back()
        ui.settle()
        // Confirming payment from the order list is also refused, and the order stays unpaid.
        ui.click("确认支付")
        ui.waitFor("本地替身服务不收款，订单保持未支付")

        // Marking the order paid through StubBackend is the only way this test reaches the paid
        // state. The payment page is then reopened to show it.
        StubBackend.payOrder(order.id)
        ui.click("去支付")
        ui.waitFor("已支付（权益已开通")

        ui.click("申请发票（模拟/待复核）")
        ui.waitFor("发票申请已提交")
        ui.click("申请退款（72h 内，需财务审批）")
        ui.click("确认")
        ui.waitFor("退款处理中")
    }

    @Test
    fun j36_refundsCloseSeventyTwoHoursAfterPayment() {
        asUser(phone) { paidOrder() }
        // The order is aged 73 hours, one hour past the 72-hour refund window.
        StubBackend.elapseOrders(phone, 73)
        val ui = startSignedIn(phone)
        ui.openBilling()
        ui.click("去支付")
        ui.waitFor("已超出 72 小时退款申请窗口")
        assertFalse(ui.has("申请退款（72h 内"))

        // The standalone refund form on the list is refused in the same way as the button on the
        // payment page.
        ui.back()
        ui.click("申请退款")
        ui.click("提交退款申请")
        ui.waitFor("已超出 72 小时退款申请窗口")
    }

    @Test
    fun j36_bankTransferIsForAVerifiedEnterpriseAndOnlyRegistersTheTransfer() {
        val order = asUser(phone) {
            val order = newOrder()
            // The credit code is a fixed prefix plus the last six digits of the phone, so accounts
            // with different endings get different codes.
            Graph.agreementRepo.submitEnterpriseCertification(EnterpriseCertSubmitRequest("乙公司$phone", "91310000MA1K" + phone.takeLast(6))).getOrThrow()
            Graph.agreementRepo.mockReviewEnterpriseCertification(true).getOrThrow()
            order
        }
        val ui = startSignedIn(phone)
        ui.openBilling()
        ui.click("去支付")
        ui.waitFor("对公转账信息")
        ui.click("复制汇款备注")
        // The copied remittance note is "GL" followed by the order number. An order number of 123,
        // for example, copies as "GL123".
        assertEquals("GL" + order.orderNo, clipboard())
        ui.click("创建对公转账尝试")
        ui.type("打款方全称", "乙公司")
        ui.type("打款账户", "****6789")
        ui.type("银行流水号", "BS20250101")
        ui.click("登记已转账（待财务确认）")
        ui.waitFor("已登记转账回单（仅辅助）")
        ui.waitFor("当前：待财务确认")
        // Registering a transfer receipt does not pay the order: the server still reports
        // PENDING_PAYMENT.
        assertEquals("PENDING_PAYMENT", runBlocking { Graph.commercialRepo.getPaymentOrderDetail(order.id) }.getOrThrow().order!!.resolvedState())
    }

    @Test
    fun j36_withoutAPaymentChannelNothingIsPayableAndTheOrderCanBeCancelled() {
        // The order is created before the channel is switched off, so there is an open order to
        // check and cancel.
        asUser(phone) { newOrder() }
        StubBackend.commerceGates("paymentChannelConfigured" to false)
        try {
            val ui = startSignedIn(phone)
            ui.openBilling()
            ui.waitFor("支付渠道未配置")
            ui.click("去支付")
            ui.waitFor("在线支付暂未开通")
            assertFalse(ui.has("创建支付尝试"))
            ui.click("取消订单")
            ui.click("确认")
            ui.waitFor("订单已关闭")
        } finally {
            StubBackend.commerceGates("paymentChannelConfigured" to true)
        }
    }

    @Test
    fun j37_issuesAnInvoiceToANewTitleRedFlushesItAndKeepsTheTitle() {
        // Invoicing needs a paid order, so one is set up before the UI opens.
        asUser(phone) { paidOrder() }
        val ui = startSignedIn(phone)
        ui.click("マイページ")
        ui.click("发票抬头与数电票中心")
        ui.type("抬头名称", "张三丰")
        ui.type("交付邮箱", "zs@example.cn")
        ui.click("保存发票抬头")
        ui.waitFor("个人 · 张三丰")
        ui.click("申请开具数电票")
        ui.waitFor("已开具模拟数电票")
        ui.waitFor("模拟数电票已生成")

        ui.click("申请红冲")
        ui.click("提交红冲申请")
        ui.waitFor("已红冲")
        // The title stays undeletable even after the invoice is red-flushed, because it still has
        // an invoicing record.
        ui.click("删除")
        ui.click("确认删除")
        ui.waitFor("该抬头已有开票记录，不可删除")
    }

    @Test
    fun j37_personalTitlesGetNoSpecialInvoiceAndAnUnconfiguredProviderTurnsInvoicingOff() {
        asUser(phone) {
            paidOrder()
            createInvoiceTitle(CreateInvoiceTitleRequest(kind = "personal", name = "王五", email = "w5@example.cn")).getOrThrow()
        }
        val ui = startSignedIn(phone)
        ui.click("マイページ")
        ui.click("发票抬头与数电票中心")
        ui.waitFor("个人 · 王五")
        // A personal title with the special-invoice type selected must be refused when the invoice
        // is requested.
        ui.clickTag("invoice-type-electronic_special")
        ui.click("申请开具数电票")
        ui.waitFor("自然人禁开专票")

        ui.clickTag("invoice-type-electronic_normal")
        // The gate is flipped while the screen is open, so the refusal comes from the next request
        // rather than from how the screen was first built.
        StubBackend.commerceGates("invoiceProviderConfigured" to false)
        try {
            ui.click("申请开具数电票")
            ui.waitFor("发票服务未开通")
            ui.waitFor("暂无数电票")
        } finally {
            StubBackend.commerceGates("invoiceProviderConfigured" to true)
        }
    }

    @Test
    fun j38_appliesPassesTheExamOnlyWithEveryRedLineRightAndCopiesTheCode() {
        val ui = startSignedIn(phone)
        ui.openPromoterCenter()
        ui.type("展示称呼", "李推广")
        ui.click("提交申请")
        ui.waitFor("请逐份勾选全部 4 份合规协议")
        // Each of the four agreements has its own tag and is ticked separately.
        listOf("service_agreement", "commission_rules", "data_privacy", "ad_compliance").forEach { ui.clickTag("promoter-agree-$it") }
        ui.click("提交申请")
        ui.waitFor("合规培训与在线考试")
        ui.waitFor("（红线题）")
        // Answering q1 with A costs exactly one question, which scores 80 and fails. Changing only
        // q1 to B then passes.
        listOf("q1-A", "q2-A", "q3-B", "q4-A", "q5-B").forEach { ui.clickTag("promoter-exam-$it") }
        ui.click("提交答卷")
        ui.waitFor("未通过（得分 80 分）")
        ui.clickTag("promoter-exam-q1-B")
        ui.click("提交答卷")
        ui.waitFor("当前状态：已开通")

        ui.click("复制邀请码")
        assertEquals(runBlocking { Graph.commercialRepo.getPromoterMe() }.getOrThrow().inviteCode, clipboard())
    }

    @Test
    fun j38_earnsOnAReferredUsersPaymentAndWithdrawsWhatSettled() {
        // The promoter is the test's own account. The referred user below is a second phone.
        val code = asUser(phone) { activePromoter() }
        val user = newPhone()
        asUser(user) {
            bindPromoter(code, consent = true).getOrThrow()
            paidOrder()
        }
        // The referred user's orders are aged 8 × 24 = 192 hours. After that, the promoter's
        // earnings show as ¥3.98 withdrawable.
        StubBackend.elapseOrders(user, 8 * 24)
        val ui = startSignedIn(phone)
        ui.openPromoterCenter()
        ui.click("税务明细")
        ui.waitFor("可提现 ¥3.98")
        // 5 is more than the 3.98 available, so it is refused. The exact balance is accepted
        // below.
        ui.type("提现金额", "5")
        ui.type("收款人姓名", "李推广")
        ui.type("账号（脱敏", "****1234")
        ui.click("提交提现申请")
        ui.waitFor("可提现余额不足")
        ui.type("提现金额", "3.98")
        ui.click("提交提现申请")
        ui.waitFor("提现申请已提交（待打款）")
        ui.waitFor("待打款")
    }

    @Test
    fun j38_unconfiguredPayoutAndASwitchedOffServiceBlockThePromoter() {
        asUser(phone) { activePromoter() }
        StubBackend.commerceGates("payoutConfigured" to false)
        try {
            val ui = startSignedIn(phone)
            ui.openPromoterCenter()
            ui.click("税务明细")
            ui.waitFor("提现打款渠道未配置")
            // The service is switched off while the tax screen is open. Going back shows the
            // profile rebuilt without the promoter entry.
            StubBackend.commerceGates("promoterDisabled" to true)
            ui.back()
            ui.waitFor("推广员服务未开通")
            assertFalse(ui.has("进入推广员中心"))
        } finally {
            // Both gates are restored together, whichever step failed.
            StubBackend.commerceGates("payoutConfigured" to true, "promoterDisabled" to false)
        }
    }

    @Test
    fun j39_bindsAReferrerReportsAndUnbindsIt() {
        // The promoter is a separate new account, so the test's own phone is the one that binds to
        // it.
        val code = asUser(newPhone()) { activePromoter() }
        val ui = startSignedIn(phone)
        ui.click("マイページ")
        // A code that matches no active promoter is refused before the real code is tried.
        ui.type("推荐码", "ZZ99ZZ")
        ui.clickTag("profile-bind-consent")
        ui.click("同意并绑定推荐人")
        ui.waitFor("推荐码无效或推广员未开通")
        ui.type("推荐码", code)
        ui.click("同意并绑定推荐人")
        ui.waitFor("当前推荐码：$code")

        ui.click("一键违规举报推广员")
        ui.type("情况说明", "承诺必赢并索要验证码")
        ui.click("提交举报")
        ui.waitFor("举报已提交")
        ui.click("一键解绑推荐关系")
        ui.click("确认解绑")
        ui.waitFor("已解绑推荐关系")
        // After unbinding, the referrer query resolves to null.
        assertNull(runBlocking { Graph.commercialRepo.getMyReferrer() }.getOrThrow().resolved())
    }
}
