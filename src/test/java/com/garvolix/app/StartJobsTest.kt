/*
 * Runs three start-up journeys through MainActivity, finding controls by their on-screen labels.
 * The first is login, which refuses a wrong code and then accepts the issued one. The second is
 * consent, which leads home and comes back when a newer terms version is published. The third
 * opens the legal texts from login and from consent. Each test instance gets its own phone because
 * stub state is shared across the run, and @After closes every activity the test started.
 */
package com.garvolix.app

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs from the start (J1-J3), through MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val phone = newPhone()

    @After
    fun close() = closeApps()

    private fun start() = startApp()

    @Test
    fun j1_logsInWithTheIssuedCodeAndRefusesAWrongOne() {
        val ui = start()
        ui.type("手机号", phone)
        ui.click("发送验证码")
        ui.waitFor("验证码已发送")
        val code = StubBackend.otpCode(phone)
        // Sends a code that cannot match: 111111 if the stub issued 000000, otherwise 000000.
        ui.type("验证码", if (code == "000000") "111111" else "000000")
        ui.click("验证并登录")
        ui.waitFor("验证码不正确或已过期")
        ui.type("验证码", code)
        ui.click("验证并登录")
        ui.waitFor("同意并继续")
    }

    @Test
    fun j2_consentLeadsHomeAndAStaleVersionBringsItBack() {
        val ui = start()
        ui.logIn(phone)
        ui.click("同意并继续")
        ui.waitFor("你好")
        assertFalse(ui.has("同意并继续"))

        StubBackend.publishLegalVersion("terms", "2099-01-01")
        val again = start()
        again.waitFor("条款已更新")
        again.click("同意并继续")
        again.waitFor("你好")
    }

    @Test
    fun j3_legalDocumentsOpenFromLoginAndFromConsent() {
        val ui = start()
        ui.click("《使用协议》与《隐私政策》")
        ui.waitFor("本协议文本")
        ui.click("隐私政策")
        ui.waitFor("本隐私政策文本")

        val consent = start()
        consent.logIn(phone)
        consent.click("查看全文")
        consent.waitFor("本协议文本")
    }
}
