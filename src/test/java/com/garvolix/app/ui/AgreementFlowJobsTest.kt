/*
 * Runs agreement journeys after creation through the app's UI against the stub backend. State the
 * UI is not testing is set up directly through the app's repository. Most tests sign in a fresh
 * phone, create one agreement with a fixed title, reason, amount and clause, open it from the home
 * list, and then check both the screen text and the repository's view of the agreement. Because
 * sign-in switches the app-wide session, asUser and repo let one test act as several accounts in
 * turn.
 */
package com.garvolix.app.ui

import android.content.ClipboardManager
import com.garvolix.app.Graph
import com.garvolix.app.StubBackend
import com.garvolix.app.UiDriver
import com.garvolix.app.closeApps
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AiClause
import com.garvolix.app.data.CreateAgreementRequest
import com.garvolix.app.data.EnterpriseCertSubmitRequest
import com.garvolix.app.data.ListeningParticipantPayload
import com.garvolix.app.data.ListeningRecordPayload
import com.garvolix.app.data.ListeningSaveRequest
import com.garvolix.app.data.ListeningVersionPayload
import com.garvolix.app.newPhone
import com.garvolix.app.signIn
import com.garvolix.app.startSignedIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An agreement after it is made (J16-J24), through MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class AgreementFlowJobsTest {
    private val phone = newPhone()
    /**
     * Every created agreement carries this single clause, and tests look for it both on screen and
     * in the stored clauses.
     */
    private val clause = "乙方为甲方完成客厅墙面粉刷"

    @After
    fun close() = closeApps()

    /** Runs [block] on the app's repository, as whoever is signed in. */
    private fun <T> repo(block: suspend AgreementRepository.() -> T): T = runBlocking { Graph.agreementRepo.block() }

    /** Signs [user] in through the app's repository and runs [block] as that user. */
    private fun <T> asUser(user: String, block: suspend AgreementRepository.() -> T): T {
        // This switches the app-wide session, so later repo calls also run as this user until
        // someone else signs in.
        signIn(user)
        return repo(block)
    }

    /**
     * The defaults make a remote-signing personal agreement of 1200 yuan; the returned id is used
     * to read the status back.
     */
    private fun create(signingMode: String = "remote", amountCents: Long = 120_000, space: String = "personal") = repo {
        createAgreement(
            CreateAgreementRequest(
                space = space, title = "墙面粉刷", reason = "客厅墙面粉刷", amountCents = amountCents, occurredOn = "2025-06-01",
                initiatorAlias = "张三", counterparty = "李四", signingMode = signingMode,
                clauses = listOf(AiClause("c1", "服务内容", clause, "user", true)),
            ),
        ).getOrThrow().agreementId
    }

    /** Reloads the home list and opens the agreement from it. */
    private fun UiDriver.openAgreement() {
        click("搜索")
        // The counterparty-and-date line marks the agreement in the list, and scrolling to it
        // first makes its title clickable.
        scrollTo("李四 · 2025-06-01")
        click("墙面粉刷")
        waitFor("事由：客厅墙面粉刷")
    }

    /** A listening chain of the initiator (the recorder) and [subject], with one record of what [subject] said. */
    private fun chain(subject: ListeningParticipantPayload, said: String) = ListeningSaveRequest(
        listOf(ListeningParticipantPayload("p1", "张三", "甲方", true, phone), subject).distinct(),
        listOf(
            ListeningRecordPayload(
                "r1", subject.participantKey, subject.name, subject.participantKey, subject.name, "voice",
                rawText = said, versions = listOf(ListeningVersionPayload(0, said)),
            ),
        ),
    )

    @Test
    fun j16_readsTheAgreementAndItsProofFromTheDetailAndTheParticipantsList() {
        val ui = startSignedIn(phone)
        val id = create(signingMode = "in_person")
        repo {
            // The initiator is the subject here, so they may confirm version 0 of r1 themself.
            saveAgreementListening(id, chain(ListeningParticipantPayload("p1", "张三", "甲方", true, phone), "我付一千二百元")).getOrThrow()
            confirmAgreementListeningRecord(id, "r1", 0).getOrThrow()
            // A guest confirms through an in-person invite, then the initiator confirms with a
            // fixed signature value, which completes the agreement.
            confirmAsGuest(createInvite(id, null, "in_person").getOrThrow().token, "李四").getOrThrow()
            confirm(id, "c2lnbg==").getOrThrow()
        }
        ui.openAgreement()
        ui.waitFor("协议已完成（双方已确认（记录））")
        // 120000 cents shows as ¥1200.00, and the evidence hash read from the repository appears
        // on the page.
        assertTrue(ui.has("¥1200.00") && ui.has(clause) && ui.has(repo { evidence(id) }.getOrThrow().sha256))
        ui.click("查看证明 JSON（只读）")
        ui.waitFor("\"confirmMethod\":\"in_person_same_device\"")

        ui.click("返回")
        ui.back()
        ui.click("发起其他文书")
        // The listening confirmation entry is found by its test tag, not by its text.
        ui.clickTag("home-listening-confirm")
        ui.click("查看只读证明 →")
        ui.click("查看证明 JSON（只读）")
        ui.waitFor("健听只读证明")
        assertTrue(ui.has("\"action\":\"confirm\""))
    }

    @Test
    fun j17_remoteInviteShowsTheCodeCopiesTheLinkAndFollowsTheGuest() {
        val ui = startSignedIn(phone)
        val id = create()
        ui.openAgreement()
        ui.click("生成远程邀请（对方 H5 确认）")
        ui.waitFor("已生成远程邀请：请把链接发给对方本人")
        // The latest invitation read from the repository supplies the code and the link the card
        // must show.
        val inv = repo { getAgreement(id) }.getOrThrow().latestInvitation!!
        assertTrue(ui.has(inv.inviteCode!!) && ui.has(inv.url!!))
        ui.click("复制链接")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        // Copying puts exactly the invitation URL on the system clipboard.
        assertEquals(inv.url, clipboard.primaryClip?.getItemAt(0)?.text?.toString())

        // A refusal stays on the card, and a new invitation asks again.
        repo { decline(inv.token!!, "价格太高") }.getOrThrow()
        ui.click("刷新对方状态")
        ui.waitFor("对方已拒签：价格太高")
        ui.click("重新生成远程邀请")
        ui.waitFor("已生成远程邀请：请把链接发给对方本人")
        val again = repo { getAgreement(id) }.getOrThrow().latestInvitation!!
        assertTrue(again.token != inv.token && ui.has(again.inviteCode!!))

        // The guest confirming the second invitation by its token shows up after a refresh.
        repo { confirmAsGuest(again.token!!, "李四") }.getOrThrow()
        ui.click("刷新对方状态")
        ui.waitFor("对方已通过手机号验证并在 H5 完成本人确认。")
    }

    @Test
    fun j18_counterpartyConfirmsInPersonUpToTheCap() {
        val ui = startSignedIn(phone)
        // An amount of 500000 cents is used for the in-person handover.
        val id = create(signingMode = "in_person", amountCents = 500_000)
        ui.openAgreement()
        ui.click("开始当面确认（把手机交给对方本人）")
        ui.waitFor("请把手机交给对方本人")
        // The first toggle must be ticked before the counterparty can confirm.
        ui.toggle(0)
        ui.click("我确认以上内容（本人操作）")
        ui.click("交还发起人，回到详情")
        ui.waitFor("对方已在本机完成本人确认。")
        val detail = repo { getAgreement(id) }.getOrThrow()
        // The status and the counterparty's confirmation name are read back from the server after
        // the handover.
        assertEquals("guest_confirmed", detail.agreement.status)
        assertEquals("李四", detail.confirmations.single { it.actorRole == "counterparty" }.actorName)
    }

    @Test
    fun j18_aDisputeInPersonSendsItBackToNegotiation() {
        val ui = startSignedIn(phone)
        val id = create(signingMode = "in_person")
        ui.openAgreement()
        ui.click("开始当面确认（把手机交给对方本人）")
        ui.click("双方面对面有分歧，我需要打回协商")
        ui.click("回到详情")
        ui.waitFor("对方已打回协商：不同意当前条款内容")
        assertTrue(ui.has("开始当面确认（把手机交给对方本人）"))
        // The dispute puts the status back to draft, and the in-person button is offered again.
        assertEquals("draft", repo { getAgreement(id) }.getOrThrow().agreement.status)
    }

    @Test
    fun j19_theInitiatorSignsOnThePadAndAnEmptyPadIsRefused() {
        val ui = startSignedIn(phone)
        val id = create()
        ui.openAgreement()
        ui.toggle(0)
        // Submitting with the pad empty gets the input error; drawing on the tagged canvas first
        // lets the submission through.
        ui.click("确认并提交我方签署")
        ui.waitFor("输入有误：请检查内容")
        ui.drawOn("signature-canvas")
        ui.click("确认并提交我方签署")
        ui.waitFor("本人确认已记录；对方本人确认后由服务端生成证明。")
        val detail = repo { getAgreement(id) }.getOrThrow()
        assertEquals("initiator_confirmed", detail.agreement.status)
        // The initiator's confirmation stores a signature hash.
        assertNotNull(detail.confirmations.single { it.actorRole == "initiator" }.signatureSha256)
    }

    @Test
    fun j20_withdrawsAfterConfirmingTheDialog() {
        val ui = startSignedIn(phone)
        val id = create()
        ui.openAgreement()
        ui.click("撤回文书")
        // Withdrawal needs the dialog's confirm button after the first click.
        ui.click("撤回协议")
        ui.waitFor("文书已撤回")
        ui.waitUntil("the withdraw button gone") { !ui.has("撤回文书") }
        assertEquals("withdrawn", repo { getAgreement(id) }.getOrThrow().agreement.status)
    }

    @Test
    fun j21_appliesAnAiConcessionAndUndoesIt() {
        val ui = startSignedIn(phone)
        val id = create()
        ui.openAgreement()
        ui.click("生成让步方案")
        ui.waitFor("方案A · 分期履行")
        ui.click("选用此方案（更新条款）")
        ui.waitFor("已选用让步方案：让利 5%")
        ui.click("撤销恢复原条款")
        ui.waitFor("已撤销让步方案并恢复原条款内容。")
        val agreement = repo { getAgreement(id) }.getOrThrow().agreement
        // Undo restores the clause text, and the history keeps both actions in order.
        assertEquals(clause, agreement.clauses.single().content)
        assertEquals(listOf("apply", "undo"), agreement.concessionHistory.map { it.jsonObject["action"]?.jsonPrimitive?.content })
    }

    @Test
    fun j22_linksOnlyACertifiedCounterpartyEnterpriseFoundByItsName() {
        val admin = newPhone()
        // The last six digits of each phone make the company names and codes unique to this run.
        val certified = "星河建筑装饰工程有限公司" + admin.takeLast(6)
        val enterpriseId = asUser(admin) {
            submitEnterpriseCertification(EnterpriseCertSubmitRequest(certified, "91310000MA1K" + admin.takeLast(6))).getOrThrow()
            // The mock review approves the submission, so this enterprise is certified.
            mockReviewEnterpriseCertification(true).getOrThrow()
            enterpriseMe().getOrThrow().enterprise.id
        }
        val pending = newPhone()
        val unreviewed = "未审企业" + pending.takeLast(6)
        // This second enterprise is submitted but never reviewed.
        asUser(pending) { submitEnterpriseCertification(EnterpriseCertSubmitRequest(unreviewed, "91310000MA2K" + pending.takeLast(6))).getOrThrow() }
        val ui = startSignedIn(phone)
        val id = create()
        ui.openAgreement()
        ui.type("对方企业名称或统一社会信用代码", unreviewed)
        ui.click("提交企业关联请求")
        // Linking to the unreviewed enterprise is refused; the certified one is accepted and then
        // waits for that enterprise's confirmation.
        ui.waitFor("对方企业尚未通过认证，暂不能关联")
        ui.type("对方企业名称或统一社会信用代码", certified)
        ui.click("提交企业关联请求")
        ui.waitFor("等待企业确认关联")
        // The single stored link points to the certified enterprise's id.
        assertEquals(enterpriseId, repo { listEnterpriseCounterpartyLinks(id) }.getOrThrow().items.single().counterpartyEnterpriseId)
    }

    @Test
    fun j23_enterpriseAgreementGoesThroughTheTwoStepWorkflow() {
        // The user is certified as an enterprise first, so the agreement can be created in the
        // enterprise space and reached from the workspace.
        asUser(phone) {
            submitEnterpriseCertification(EnterpriseCertSubmitRequest("乙公司$phone", "91310000MA3K" + phone.takeLast(6))).getOrThrow()
            mockReviewEnterpriseCertification(true).getOrThrow()
        }
        val ui = startSignedIn(phone)
        val id = create(space = "enterprise")
        ui.click("マイページ")
        ui.click("进入企业工作台")
        ui.scrollTo("李四")
        ui.click("墙面粉刷")
        // Submit, send back, submit again, then the legal-representative, seal-request and
        // counterparty steps, in that order, complete the agreement.
        ui.click("提交审批")
        ui.click("退回修改")
        ui.click("提交审批")
        ui.click("法代已确认（未盖章/未核验）")
        ui.click("用印申请（不实际用印）")
        ui.click("相对方已确认（未盖章/电子签未核验）")
        ui.waitFor("协议已完成（双方已确认（记录））")
        assertEquals("completed", repo { getAgreement(id) }.getOrThrow().agreement.status)
    }

    @Test
    fun j24_eachParticipantConfirmsOnlyTheirOwnWordsTakingTurnsOnOnePhone() {
        val guest = newPhone()
        val ui = startSignedIn(phone)
        val id = create()
        // The subject is a separate account, so under the initiator's session one record stays
        // pending and cannot be confirmed.
        repo { saveAgreementListening(id, chain(ListeningParticipantPayload("p2", "李四", "乙方", false, guest), "我下周五前把墙刷完")) }.getOrThrow()
        ui.openAgreement()
        ui.waitFor("还有 1 条原话待参与者本人 OTP 确认。")
        ui.click("当面轮流确认（参与者本人 OTP）")
        ui.waitFor("待 李四 本人 OTP 登录后确认（记录人/发起人不能代确认）")
        // The confirm button is absent while the initiator is signed in.
        assertFalse(ui.has("对，就是这个意思"))

        // The guest signs in on the same device by OTP and, as a new account, accepts the terms.
        ui.click("切换参与者账号")
        ui.click("退出当前登录（切换）")
        ui.type("手机号", guest)
        ui.click("发送验证码")
        ui.waitFor("验证码已发送")
        // The stub backend exposes the code it sent, so the test can type it in.
        ui.type("验证码", StubBackend.otpCode(guest))
        ui.click("验证并登录")
        ui.click("同意并继续")
        ui.waitFor("你好")
        ui.openAgreement()
        ui.click("当面轮流确认（参与者本人 OTP）")
        ui.click("对，就是这个意思")
        ui.waitFor("✓ 已由 李四 本人确认")
        // After the guest's confirmation, the server reports every record confirmed.
        assertTrue(repo { getAgreementListening(id) }.getOrThrow().listening.allConfirmed)
    }
}
