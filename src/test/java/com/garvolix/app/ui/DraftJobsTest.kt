/*
 * Exercises the personal document list and the spoken drafting flows for service, sale, lease,
 * receipt and settlement documents. Most tests act on the screens: say and addParty drive the
 * listen stage, and create seeds documents through Graph.agreementRepo. One test drives
 * AgreementDraftViewModel directly, to check how a recording that cannot be transcribed is
 * handled. Another installs the TrackedMediaRecorder shadow, so it can check after leaving the
 * screen that the recorder was released. The fixed screen qualifiers give every test the same
 * layout.
 */
package com.garvolix.app.ui

import android.Manifest
import android.media.MediaRecorder
import android.provider.Settings
import com.garvolix.app.Graph
import com.garvolix.app.UiDriver
import com.garvolix.app.closeApps
import com.garvolix.app.data.CreateAgreementRequest
import com.garvolix.app.newPhone
import com.garvolix.app.startSignedIn
import com.garvolix.app.ui.screens.AgreementDraftViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** Personal documents (J11) and drafting them (J12-J14), through MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DraftJobsTest {
    /** Animations off, as in the device's developer options: the record dock's wave would run forever. */
    @Before
    fun animationsOff() {
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    @After
    fun tearDown() = closeApps()

    /** A document of the signed-in account, made through the app's repository. */
    private fun create(title: String, counterparty: String) = runBlocking {
        // 30_000 cents is 300.00. The reason is built from the title, so the list and search
        // checks can find it by that text.
        Graph.agreementRepo.createAgreement(
            CreateAgreementRequest(title = title, reason = "$title 的事由", amountCents = 30_000, occurredOn = "2025-06-01", counterparty = counterparty),
        ).getOrThrow()
    }

    /** In the listen stage: [line] said by [speaker] (who holds the phone), typed and confirmed by them. */
    private fun UiDriver.say(speaker: String, line: String) {
        // The order matters: pick the speaker, type the line, record it, then confirm. j12 shows
        // that organizing is held until a segment is confirmed.
        click(speaker)
        type("在这里输入这一段话", line)
        click("记下这一段文字")
        click("对，就是这个意思")
    }

    /** In the listen stage: adds [name] (the counterparty role) with [phone], if any. */
    private fun UiDriver.addParty(name: String, phone: String? = null) {
        click("加一位在场的人")
        type("称呼", name)
        click("加上")
        // The phone is typed only when given. Without participant phones, j12 shows that no
        // listening chain is sent to the server.
        phone?.let { type("${name}本人手机号", it) }
    }

    @Test
    fun j11_homeOpensToDosAndListsSearchesAndOpensMyDocuments() {
        val ui = startSignedIn()
        ui.click("查看收件箱")
        ui.click("企业通知回执（0）")
        ui.waitFor("我的通知")
        ui.back()
        ui.waitFor("还没有符合条件的文书")
        // The documents are created after the empty list is shown, and the search that follows
        // brings back the matching one.
        create("修电脑", "王师傅")
        create("借相机", "李四")
        ui.type("搜索我的文书", "相机")
        ui.click("搜索")
        ui.waitFor("借相机")
        // The other document has a different title and reason, so the search must leave it out.
        assertFalse(ui.has("修电脑"))
        ui.click("借相机")
        ui.waitFor("借相机 的事由")
    }

    @Test
    fun j12_speaksOrganizesAndSubmitsAC2cAgreementWithItsListeningChain() {
        val ui = startSignedIn()
        ui.click("发起其他文书")
        ui.clickTag("home-start-c2c-service")
        ui.waitFor("先记原话")
        ui.addParty("王师傅", newPhone())
        // Both speakers state the same 300 amount, so organizing finds a single amount.
        ui.say("随身签用户", "我请王师傅上门修电脑，工钱300元，微信转账")
        ui.say("王师傅", "对，修好电脑收300元，微信转账")
        ui.click("开始整理")
        ui.waitFor("整理出来的草稿")
        ui.typeTag("draft-title", "上门修电脑")
        ui.typeTag("draft-reason", "王师傅上门修电脑，工钱 300 元")
        ui.click("远程签")
        ui.click("我是随身签用户本人，我认这份内容")
        ui.click("生成草稿（待参与者本人 OTP 确认）")
        ui.waitFor("听链已提交服务端")
        ui.waitFor("王师傅上门修电脑，工钱 300 元")
    }

    @Test
    fun j12_withoutParticipantPhonesTheGatesHoldAndNoListeningChainIsSent() {
        val ui = startSignedIn()
        ui.click("发起其他文书")
        ui.clickTag("home-start-c2c-sale")
        ui.addParty("小李")
        ui.type("在这里输入这一段话", "我把旧自行车卖给小李，价格500元，现金")
        ui.click("记下这一段文字")
        // Until the typed segment is confirmed, the gate blocks organizing.
        ui.waitFor("确认后才能整理")
        ui.click("对，就是这个意思")
        ui.say("小李", "对，500元现金买这辆自行车")
        ui.click("开始整理")
        ui.typeTag("draft-title", "卖自行车")
        ui.typeTag("draft-reason", "旧自行车 500 元卖给小李")
        ui.click("远程签")
        // Remote signing first requires the initiator to confirm on this device.
        ui.waitFor("请先完成上方「发起人本机确认」")
        ui.click("我是随身签用户本人，我认这份内容")
        ui.click("生成文书并进入签署")
        // No participant phone was given, so the draft goes to signing without a listening chain
        // sent to the server.
        ui.waitFor("未提交服务端听链")
        ui.waitFor("旧自行车 500 元卖给小李")
    }

    @Test
    fun j12_anUnfinishedDraftComesBackWhenReopened() {
        val ui = startSignedIn()
        // The first pass records a line and backs out. The second pass opens the same lease type
        // and should get the unfinished draft back.
        repeat(2) {
            ui.click("发起其他文书")
            ui.clickTag("home-start-c2c-lease")
            ui.waitFor("先记原话")
            if (it == 0) {
                ui.addParty("房东")
                ui.say("随身签用户", "每月房租2000元")
                ui.back()
            }
        }
        ui.waitFor("已恢复上次没完成的草稿")
        ui.waitFor("原话：每月房租2000元")
    }

    /** Recording is a device feature; the stand-in can't transcribe, and the draft says so and keeps no card. */
    @Test
    fun j12_aRecordingThatCannotBeTranscribedShowsWhyAndAddsNoRecord() {
        val ui = startSignedIn()
        // The view model is built directly from Graph's dependencies, so transcription can be
        // called without the record button.
        val vm = AgreementDraftViewModel(
            Graph.agreementRepo, Graph.repository, Graph.draftGateStore, Graph.draftSessionStore, "c2c_service", "personal", "我",
        )
        // The temporary file holds 2,000 bytes, enough to be treated as a recording.
        val recording = File.createTempFile("garvolix-voice-", ".m4a").apply { writeBytes(ByteArray(2_000)) }
        vm.transcribeLocalFile(recording)
        // Both conditions must hold: the error is shown and the file is gone, which shows the
        // recording is deleted even when transcription fails.
        ui.waitUntil("the answer shown and the recording deleted") { vm.state.value.error != null && !recording.exists() }
        assertEquals("语音识别失败，请直接打字或重试。（本地替身服务不提供语音识别，请直接打字。）", vm.state.value.error)
        assertTrue(vm.state.value.records.isEmpty())
    }

    @Test
    @Config(shadows = [TrackedMediaRecorder::class])
    fun j12_leavingTheDraftStopsALocalRecording() {
        // The permission is granted first, so the record button can start a recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val ui = startSignedIn()
        ui.click("发起其他文书")
        ui.clickTag("home-start-c2c-service")
        ui.click("录音转写")
        ui.waitFor("停止录音并识别")
        ui.back()
        // The last recorder made is the one this screen started, and leaving the draft must have
        // released it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, TrackedMediaRecorder.made.last().state)
    }

    /** Keeps each MediaRecorder the app makes, so a test can see whether it was released. */
    @Implements(MediaRecorder::class)
    class TrackedMediaRecorder : ShadowMediaRecorder() {
        init {
            // Every shadow instance adds itself here as it is created.
            made += this
        }

        companion object {
            /**
             * The list sits in the companion, so it is shared by every instance and read through
             * the class by the test.
             */
            val made = mutableListOf<TrackedMediaRecorder>()
        }
    }

    @Test
    fun j13_receiptInPersonIsRefusedOverFiveThousandAndMadeAtFiveThousand() {
        val ui = startSignedIn()
        ui.click("开收条（当面确认）")
        ui.waitFor("这笔收条有谁？")
        ui.addParty("张三")
        // Both parties speak 6000, which is over the limit for confirming in person.
        ui.say("随身签用户", "付款日期2025年6月1日，我付给张三现金6000元。对应事项是修车。")
        ui.say("张三", "收到现金6000元")
        ui.click("开始整理")
        ui.waitFor("整理成收条")
        ui.typeTag("draft-title", "还款收条")
        ui.typeTag("draft-reason", "还张三的借款")
        ui.click("我是随身签用户本人，我认这份内容")
        ui.click("张三")
        ui.click("我是张三本人，我认这份内容")
        ui.click("生成收条并进入签署")
        // The first attempt is refused on amount.
        ui.waitFor("金额超过当面确认适用范围")
        // Once the amount is edited to 5000, each party confirms again before the receipt is
        // generated.
        ui.typeTag("draft-amount", "5000")
        ui.click("我是张三本人，我认这份内容")
        ui.click("随身签用户")
        ui.click("我是随身签用户本人，我认这份内容")
        ui.click("生成收条并进入签署")
        ui.waitFor("还张三的借款")
        ui.waitFor("¥5000.00")
    }

    @Test
    fun j14_settlementIsConfirmedRemotely() {
        val ui = startSignedIn()
        ui.click("发起其他文书")
        ui.clickTag("home-start-settlement")
        ui.waitFor("这笔确认有谁？")
        ui.addParty("李老板")
        ui.say("随身签用户", "本期货款1200元，对应2025年5月供货批次，银行转账。")
        ui.say("李老板", "已付800元，剩余400元，2025-07-01前付清。")
        ui.click("开始整理")
        // The spoken figures 1200, 800 and 400 give three candidates. The tag uses cents, so 1200
        // yuan × 100 = 120000.
        ui.waitFor("金额有 3 种说法")
        ui.clickTag("amount-candidate-120000")
        ui.typeTag("draft-title", "五月货款结算")
        ui.typeTag("draft-reason", "五月供货批次对账")
        ui.click("生成结算确认并进入远程确认")
        ui.waitFor("五月供货批次对账")
    }
}
