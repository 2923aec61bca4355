/*
 * Drives the account screens end to end under Robolectric against the stub backend, using UiDriver
 * to click, type and wait on visible text. Restarts go through startApp, so several checks show
 * that state survives in storage and not only in the running screen. closeApps runs after each
 * test. The last test calls the message router directly, without the UI.
 */
package com.garvolix.app.ui

import android.provider.Settings
import androidx.compose.ui.graphics.toArgb
import com.garvolix.app.Graph
import com.garvolix.app.StubBackend
import com.garvolix.app.UiDriver
import com.garvolix.app.closeApps
import com.garvolix.app.data.CreateAgreementRequest
import com.garvolix.app.data.Message
import com.garvolix.app.logIn
import com.garvolix.app.newPhone
import com.garvolix.app.startApp
import com.garvolix.app.startSignedIn
import com.garvolix.app.ui.theme.DarkGarvoLixPalette
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Account jobs (J4-J8, J15, J25), through MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * A fresh number per instance; JUnit makes a new instance for each test, so no two tests share
     * an account.
     */
    private val phone = newPhone()

    @After
    fun close() = closeApps()

    /**
     * Waits for the account section before clicking, so the entry exists when it is clicked.
     */
    private fun UiDriver.openProfileEntry(entry: String) {
        click("マイページ")
        waitFor("账号与设置")
        click(entry)
    }

    @Test
    fun j4_logoutEndsTheServerSessionAndEveryExitLandsAtLogin() {
        val ui = startSignedIn(phone)
        // Keeps the tokens from before logout so they can be written back later.
        val old = runBlocking { Graph.sessionStore.sessionFlow.first() }!!
        ui.openProfileEntry("退出当前账号")
        ui.click("确认退出")
        ui.waitFor("验证并登录")
        // The server ended the session too: its tokens, put back, open login at the next start.
        runBlocking {
            // Writing the old tokens back still leads to login at the next start, so logout ended
            // the session on the server and not only locally.
            with(old) { Graph.sessionStore.save(phone, accessToken, refreshToken, accessExpiresAtEpochMs, refreshExpiresAtEpochMs) }
        }
        startApp().waitFor("验证并登录")

        // Switching account from another new user's home screen also ends at login, and the next
        // start stays there.
        val home = startSignedIn(newPhone())
        home.click("切换账号")
        home.waitFor("验证并登录")
        startApp().waitFor("验证并登录")
    }

    @Test
    fun j5_exportsTheAccountDataThenDeletesTheAccount() {
        val ui = startSignedIn(phone)
        val titles = listOf("帮阿梅修洗衣机", "向老周借投影仪")
        // Two agreements are created through the repository so the export has known titles to look
        // for.
        titles.forEach { title ->
            val request = CreateAgreementRequest(title = title, reason = title, amountCents = 0, occurredOn = "2025-06-01", counterparty = "阿梅")
            runBlocking { Graph.agreementRepo.createAgreement(request).getOrThrow() }
        }
        ui.openProfileEntry("账号隐私与数据导出 / 注销")
        ui.click("导出账号数据")
        // The export shows JSON, and the phone and each title appear in the quoted key-value form
        // asserted here.
        ui.waitFor("\"phone\": \"$phone\"")
        titles.forEach { assertTrue(it, ui.has("\"title\": \"$it\"")) }
        ui.click("注销账号")
        ui.click("确认注销")
        ui.waitFor("验证并登录")
        // The account is gone: the same phone signs in to a new one, which must accept the terms
        // and holds none of the old documents.
        ui.logIn(phone)
        ui.click("同意并继续")
        // Scrolling to the empty-list text shows the new account's list has loaded before the
        // titles are checked as absent.
        ui.scrollTo("还没有符合条件的文书")
        titles.forEach { assertFalse(it, ui.has(it)) }
    }

    @Test
    fun j6_feedbackNeedsFourCharactersAndReachesTheServer() {
        val ui = startSignedIn(phone)
        ui.openProfileEntry("意见反馈与客服")
        ui.type("说说遇到的情况", "好用")
        ui.click("提交反馈")
        // Two characters get the minimum-length message.
        ui.waitFor("请用至少 4 个字")
        ui.type("说说遇到的情况", "长".repeat(1001))
        // 1001 characters are cut to 1000, as the counter shows.
        ui.waitFor("1000/1000")
        ui.type("说说遇到的情况", "签名按钮太小了")
        ui.click("提交反馈")
        ui.waitFor("已收到你的反馈")
        // What the server now holds, read back through the account export.
        ui.click("返回")
        ui.click("账号隐私与数据导出 / 注销")
        ui.click("导出账号数据")
        ui.waitFor("签名按钮太小了")
    }

    @Test
    fun j7_aboutShowsTheVersionAndOpensTheLegalDocuments() {
        val ui = startSignedIn(phone)
        ui.openProfileEntry("关于 GarvoLix")
        ui.waitFor("版本 0.9.2")
        ui.click("用户协议与隐私政策")
        ui.waitFor("本协议文本")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun j8_profileAndReadingPreferencesAreSavedAndFollowedAfterARestart() {
        val ui = startSignedIn(phone)
        ui.click("マイページ")
        ui.waitFor("账号与设置")
        ui.type("签约化名", "老张")
        ui.type("真实姓名", "张三")
        ui.click("保存身份资料")
        ui.waitFor("设置已保存")
        // The toggles are read by index, and the first two are the disclosure and speech settings;
        // each wait checks both values after a change.
        ui.toggle(0)
        ui.waitUntil("disclose on") { ui.toggles().take(2) == listOf(true, false) }
        ui.toggle(1)
        ui.waitUntil("tts on") { ui.toggles().take(2) == listOf(true, true) }
        ui.click("深蓝")
        ui.waitUntil("dark chip") { ui.selected("深蓝") }
        ui.click("长辈")
        ui.waitUntil("elder chip") { ui.selected("长辈") }

        val again = startApp()
        again.waitFor("你好，老张")
        again.click("マイページ")
        again.waitFor("张三")
        again.waitUntil("saved settings") {
            again.toggles().take(2) == listOf(true, true) && again.selected("深蓝") && again.selected("长辈")
        }
        // The theme follows: the page is drawn on the dark palette.
        assertEquals(DarkGarvoLixPalette.bg.toArgb(), again.screenshot().let { it.getPixel(2, it.height / 2) })
    }

    /** Animations off, as in the device's developer options: the draft's record dock animates forever. */
    private fun animationsOff() =
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)

    @Test
    fun j15_aiDraftAsksForConsentOnceThenOpensStraightAway() {
        // Called before the app starts, so the draft screen opens with animations already off.
        animationsOff()
        val ui = startSignedIn(phone)
        ui.click("AI 辅助起草")
        ui.waitFor("使用 AI 整理前请确认")
        ui.click("同意并使用 AI 整理")
        ui.click("加一位在场的人")
        ui.type("称呼", "王师傅")
        ui.click("加上")
        ui.type("在这里输入这一段话", "借给王师傅 500 元")
        ui.click("记下这一段文字")
        // The draft is kept under its mode: this one is the AI draft, reopened next time.
        ui.waitUntil("an AI draft kept") { Graph.draftSessionStore.load(phone, "ai", "personal")?.records?.isNotEmpty() == true }

        val again = startApp()
        again.waitFor("你好")
        again.click("AI 辅助起草")
        // The AI draft is restored and the consent prompt is not shown again.
        again.waitFor("已恢复上次没完成的草稿")
        assertFalse(again.has("使用 AI 整理前请确认"))
    }

    @Test
    fun j15_declinedAiConsentOpensAPlainDraftAndIsAskedAgain() {
        animationsOff()
        val ui = startSignedIn(phone)
        ui.click("AI 辅助起草")
        // Declining opens the plain receipt draft.
        ui.click("不用 AI，改开普通收条")
        ui.waitFor("先记原话")

        val again = startApp()
        again.waitFor("你好")
        again.click("AI 辅助起草")
        // A refusal is not stored, so the prompt returns at the next start.
        again.waitFor("使用 AI 整理前请确认")
    }

    @Test
    fun j25_inboxFiltersMarksReadOnTapAndTheBadgeFollows() {
        StubBackend.postMessage(phone, "enterprise_notice", "企业通知：年会安排")
        StubBackend.postMessage(phone, "system", "系统维护通知")
        val ui = startSignedIn(phone)
        // With the welcome message that shows up later, these two make the unread count 3.
        ui.waitUntil("badge 3") { "3" in ui.texts() }
        ui.click("メッセージ")
        ui.click("仅未读")
        ui.waitFor("企业通知：年会安排")
        // Opening a notice marks it read, so after going back the unread filter drops it and the
        // badge falls to 2.
        ui.click("企业通知：年会安排")
        ui.waitFor("我的通知")
        ui.back()
        ui.waitUntil("notice read") { ui.has("欢迎使用") && !ui.has("企业通知：年会安排") }
        ui.waitUntil("badge 2") { "2" in ui.texts() && "3" !in ui.texts() }
        // A message with no screen of its own says so, and leaves the unread list at once.
        ui.click("欢迎使用")
        ui.waitUntil("toast") { ShadowToast.getTextOfLatestToast() == "该消息暂无可跳转的详情页" }
        ui.waitUntil("welcome read") { !ui.has("欢迎使用") && ui.has("系统维护通知") }
        ui.waitUntil("badge 1") { "1" in ui.texts() && "2" !in ui.texts() }
        ui.click("全部已读")
        // Marking all as read empties the unread list and removes the badge.
        ui.waitFor("没有未读消息")
        ui.waitUntil("no badge") { "1" !in ui.texts() }
    }

    @Test
    fun messagesOpenTheScreenTheirTypeNamesKeywordsBeforeTitles() {
        assertEquals("enterprise_auth", resolveMessageRoute(Message(kind = "certification_request")))
        assertEquals("enterprise_requests", resolveMessageRoute(Message(kind = "enterprise_request")))
        assertEquals("enterprise_ai_signoff_inbox", resolveMessageRoute(Message(targetType = "ai_signoff")))
        // An agreement-like type without a target, or a system type, goes nowhere whatever its title.
        assertNull(resolveMessageRoute(Message(kind = "agreement_signed", title = "企业通知", targetId = " ")))
        assertNull(resolveMessageRoute(Message(kind = "system", title = "企业通知")))
        // With no type, a title keyword picks the route; a target id alone opens the agreement
        // detail.
        assertEquals("enterprise_format_inbox", resolveMessageRoute(Message(title = "入职确认待办")))
        assertEquals(Routes.agreementDetail("A1"), resolveMessageRoute(Message(title = "提醒", targetId = "A1")))
    }
}
