/*
 * Exercises enterprise certification, membership, signing authorizations, counterparty links,
 * internal requests, notices, format-contract confirmation, AI signoff and the B2B POC record.
 * Each test builds its state with the helpers in order: certify, then join, then authorize. It
 * then checks either screens, in a fresh MainActivity per account, or repository results directly.
 * asUser switches accounts by calling signIn before running repository calls under runBlocking.
 * refusal extracts the AppException message, so server refusals are compared as exact text.
 * Uploaded files come from a TemporaryFolder rule.
 */
package com.garvolix.app.ui

import com.garvolix.app.Graph
import com.garvolix.app.UiDriver
import com.garvolix.app.closeApps
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AiSignoffCreateRequest
import com.garvolix.app.data.AppException
import com.garvolix.app.data.CreateAgreementRequest
import com.garvolix.app.data.EnterpriseAuthorizationCreateRequest
import com.garvolix.app.data.EnterpriseCertSubmitRequest
import com.garvolix.app.data.EnterpriseLinkCreateRequest
import com.garvolix.app.data.EnterpriseNoticeCreateRequest
import com.garvolix.app.data.EnterpriseRequestCreateRequest
import com.garvolix.app.data.FormatDocCreateRequest
import com.garvolix.app.newPhone
import com.garvolix.app.signIn
import com.garvolix.app.startSignedIn
import kotlinx.coroutines.runBlocking
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Enterprise jobs (J9, J26-J33), through MainActivity against the stub backend. The second
 * account of a job (an employee, a customer, another enterprise) signs in through the app's own
 * repository; its screens are a fresh MainActivity signed in as that account.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EnterpriseJobsTest {
    /**
     * Both phones are new for each test instance.
     */
    private val admin = newPhone()
    private val employee = newPhone()
    /**
     * The company name carries the admin's phone, so each test certifies a differently named
     * enterprise.
     */
    private val company = "甲公司$admin"

    /**
     * JUnit creates the folder before each test and deletes it afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun closeTheApps() = closeApps()

    /** Signs [phone] in through the app's repository and runs [block] as that user. */
    private fun <T> asUser(phone: String, block: suspend AgreementRepository.() -> T): T {
        // Repository calls act as the last account signed in, so this call must come first.
        signIn(phone)
        return runBlocking { Graph.agreementRepo.block() }
    }

    /** [phone] submits [name] for certification and approves it in the mock review. */
    private fun certify(phone: String = admin, name: String = company) = asUser(phone) {
        // The credit code is a fixed prefix plus the last six digits of the phone.
        submitEnterpriseCertification(EnterpriseCertSubmitRequest(name, "91310000MA1K" + phone.takeLast(6))).getOrThrow()
        // Passing true makes the mock review approve, leaving the enterprise certified.
        mockReviewEnterpriseCertification(true).getOrThrow()
    }

    /** The admin invites [member] and the member accepts. */
    private fun join(member: String = employee, name: String = "小王") {
        // The invited member gets the procurement role.
        asUser(admin) { inviteEnterpriseMember(member, name, "procurement").getOrThrow() }
        // single() throws unless exactly one member is pending, so each join needs exactly one
        // outstanding invitation.
        asUser(member) { acceptEnterpriseMember(enterpriseMe().getOrThrow().members.single { it.status == "pending" }.id).getOrThrow() }
    }

    /** [by] (an admin) authorizes [member] to sign and the member accepts. */
    private fun authorize(member: String, by: String = admin) {
        // The authorization covers only c2c_service documents.
        asUser(by) { createEnterpriseAuthorization(EnterpriseAuthorizationCreateRequest(member, listOf("c2c_service"))).getOrThrow() }
        // The member accepts the one authorization not yet accepted; single() fails if there are
        // none or several.
        asUser(member) { acceptEnterpriseAuthorization(enterpriseMe().getOrThrow().authorizations.single { it.acceptedAt == null }.id).getOrThrow() }
    }

    /**
     * 120_000 cents is 1200.00. Only space and title vary between callers.
     */
    private fun agreement(space: String, title: String) = CreateAgreementRequest(
        space = space, title = title, reason = "为$title", amountCents = 120_000, occurredOn = "2026-07-01", counterparty = "乙方",
    )

    /** The failure message of [result], as the screens show it. */
    private fun Result<*>.refusal() = (exceptionOrNull() as AppException).message

    private fun UiDriver.openEnterprise() {
        click("マイページ")
        click("进入企业工作台")
        waitFor("当前角色")
    }

    /**
     * The tools menu is collapsed, so it is scrolled to and opened before its entry is scrolled to
     * and clicked.
     */
    private fun UiDriver.openTool(name: String) {
        openEnterprise()
        scrollTo("工具 ▼")
        click("工具 ▼")
        scrollTo(name)
        click(name)
    }

    @Test
    fun j9_switchesToTheEnterpriseSpaceAndBackAndSavesTheRole() {
        // Certification comes first, so the enterprise workspace entry exists when the UI opens.
        certify()
        val ui = startSignedIn(admin)
        ui.openEnterprise()
        ui.waitFor(company)
        ui.click("マイページ")
        ui.click("ホーム")
        ui.waitFor("当前角色：管理员")

        ui.click("授权签署人")
        ui.settle()
        // settle runs before reading the profile, so the role switch is checked as the server
        // stored it.
        assertEquals("authorized_signer", asUser(admin) { getProfile().getOrThrow().enterpriseMember?.role })
        ui.click("マイページ")
        ui.click("回到个人空间")
        ui.waitFor("你好")
    }

    @Test
    fun j26_enterpriseHomeListsAndOpensEnterpriseAgreementsAndStartsOne() {
        certify()
        asUser(admin) {
            createAgreement(agreement("enterprise", "企业服务协议")).getOrThrow()
            createAgreement(agreement("personal", "个人借款协议")).getOrThrow()
        }
        val ui = startSignedIn(admin)
        ui.openEnterprise()
        ui.scrollTo("乙方")
        // A personal agreement must not appear in the enterprise space.
        assertFalse(ui.has("个人借款协议"))
        ui.click("企业服务协议")
        ui.waitFor("事由：为企业服务协议")

        ui.back()
        ui.click("继续填写")
        ui.waitFor("事由：为企业服务协议")
        ui.back()
        ui.scrollTo("发起企业协议")
        ui.click("发起企业协议")
        ui.waitFor("第1步 · 说 · 团队")
        ui.type("约定标题", "办公桌采购协议")
        ui.type("金额（元）", "3000")
        ui.type("约定缘由", "采购办公桌十张")
        ui.type("交易对方（可选）", "丙家具厂")
        ui.click("生成文书并进入签署")
        ui.waitFor("事由：采购办公桌十张")
        // The new agreement is the only one matching the query, and it is stored as an enterprise
        // contract.
        assertEquals("enterprise_contract", asUser(admin) { listAgreements(space = "enterprise", q = "办公桌").getOrThrow().items.single().docKind })
    }

    @Test
    fun j27_certifiesInTheAppAndTheInvitedMemberAccepts() {
        val ui = startSignedIn(admin)
        ui.click("マイページ")
        ui.click("认证企业")
        ui.type("企业名称", company)
        ui.type("统一社会信用代码", "91310000MA1K" + admin.takeLast(6))
        ui.click("提交认证")
        ui.waitFor("认证状态：认证中")
        ui.click("模拟审核通过")
        ui.waitFor("认证状态：模拟认证（非真实核验）")
        ui.scrollTo("被邀请人手机")
        ui.type("被邀请人手机", employee)
        ui.click("邀请成员（采购/业务）")
        ui.scrollTo("成员邀请已发送（待本人接受）")

        // A separate activity signed in as the employee handles the invitation the admin sent.
        val member = startSignedIn(employee)
        member.click("マイページ")
        member.click("认证企业")
        member.scrollTo("接受")
        member.click("接受")
        member.scrollTo("已接受成员邀请")
        member.back()
        member.click("ホーム")
        member.click("マイページ")
        member.waitFor("已绑定企业：$company")
    }

    @Test
    fun j27_anAuthorizedSignerConfirmsTheAgreementLinkedToTheEnterprise() {
        val customer = newPhone()
        certify()
        join()
        val admin1 = startSignedIn(admin)
        admin1.openTool("企业认证与成员")
        admin1.scrollTo("成员手机号")
        admin1.type("成员手机号", employee)
        // The amount limit of 19.99 is shown back on the created authorization below.
        admin1.type("金额上限（元）", "19.99")
        admin1.click("创建授权")
        admin1.scrollTo("授权已创建（签署人需本人接受）")
        admin1.scrollTo("上限 19.99 元")

        val signer = startSignedIn(employee)
        signer.openTool("企业认证与成员")
        signer.scrollTo("接受授权")
        signer.click("接受授权")
        signer.scrollTo("已接受授权")

        // The customer owns a personal agreement and links the certified company as its
        // counterparty.
        val agreementId = asUser(customer) {
            val id = createAgreement(agreement("personal", "设备维修服务")).getOrThrow().agreementId
            createEnterpriseCounterpartyLink(EnterpriseLinkCreateRequest(id, counterpartyName = company)).getOrThrow()
            id
        }
        val admin2 = startSignedIn(admin)
        admin2.openTool("企业认证与成员")
        admin2.scrollTo("企业授权签署人手机号")
        admin2.type("企业授权签署人手机号", employee)
        // The admin confirms the link and names the employee as signer.
        admin2.click("确认关联")
        admin2.scrollTo("已确认关联并指定授权签署人")

        val signer2 = startSignedIn(employee)
        signer2.openTool("企业认证与成员")
        signer2.scrollTo("企业授权签署人确认（本人操作）")
        signer2.click("企业授权签署人确认（本人操作）")
        signer2.scrollTo("企业授权签署人已确认（模拟/内部验证）")
        // Once the named signer confirms, the customer's agreement moves to guest_confirmed.
        assertEquals("guest_confirmed", asUser(customer) { getAgreement(agreementId).getOrThrow().agreement.status })
    }

    @Test
    fun j27_onlyTheAdminAdministersAndOnlyTheNamedSignerWhileAuthorizedConfirms() {
        val customer = newPhone()
        certify()
        join()
        authorize(employee)
        asUser(employee) {
            // A signer who is not an admin cannot invite members.
            assertEquals("没有权限执行此操作", inviteEnterpriseMember(customer, "", "procurement").refusal())
        }
        val agreementId = asUser(customer) {
            val id = createAgreement(agreement("personal", "保洁服务")).getOrThrow().agreementId
            createEnterpriseCounterpartyLink(EnterpriseLinkCreateRequest(id, counterpartyName = company)).getOrThrow()
            id
        }
        asUser(admin) {
            val link = enterpriseMe().getOrThrow().counterpartyLinks.single()
            // The customer is not a member of the enterprise, so it cannot be named signer.
            assertEquals("签署人不是本企业在职成员", confirmEnterpriseCounterpartyLink(link.id, customer).refusal())
            confirmEnterpriseCounterpartyLink(link.id, employee).getOrThrow()
            // Even the admin cannot confirm when they are not the named signer.
            assertEquals("没有权限执行此操作", counterpartyConfirmAgreement(agreementId).refusal())
            // After the authorization is revoked, the named employee is refused too.
            revokeEnterpriseAuthorization(enterpriseMe().getOrThrow().authorizations.single().id).getOrThrow()
        }
        asUser(employee) {
            assertEquals("没有权限执行此操作", counterpartyConfirmAgreement(agreementId).refusal())
        }
    }

    @Test
    fun j27_theAdminRegistersASealAndSeesItListed() {
        certify()
        val ui = startSignedIn(admin)
        ui.openTool("企业认证与成员")
        ui.scrollTo("印章名称")
        ui.type("印章名称", "合同专用章")
        ui.click("登记印章")
        ui.scrollTo("印章：合同专用章 · registered（未核验）")
    }

    /** A PNG image of [name] in the test's own folder. */
    private fun png(name: String) = folder.newFile(name).apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }

    @Test
    fun j28_aRejectedEnterpriseUploadsMaterialsResubmitsAndAppeals() {
        val uscc = "91310000MA1K" + admin.takeLast(6)
        asUser(admin) {
            submitEnterpriseCertification(EnterpriseCertSubmitRequest(company, uscc)).getOrThrow()
            // Passing false with a reason makes the mock review reject, and the screen shows that
            // reason.
            mockReviewEnterpriseCertification(false, "营业执照不清晰").getOrThrow()
        }
        val ui = startSignedIn(admin)
        ui.openTool("企业认证与成员")
        ui.waitFor("驳回原因：营业执照不清晰")
        ui.type("统一社会信用代码", uscc)
        ui.click("认证材料与申诉")
        ui.click("选择文件并上传")
        // 5 × 1024 × 1024 + 1 = 5,242,881 bytes, one byte over the 5MB limit.
        ui.pick(folder.newFile("scan.pdf").apply { writeBytes(ByteArray(5 * 1024 * 1024 + 1)) })
        ui.waitFor("文件超过大小上限（5MB），请压缩后重试")
        ui.click("选择文件并上传")
        // This file is never created, and picking it is reported as an empty file.
        ui.pick(File(folder.root, "missing.pdf"))
        ui.waitFor("文件为空，请重新选择")
        ui.click("选择文件并上传")
        ui.pick(png("license.png"))
        ui.waitFor("材料已上传（仅平台人工审核；未接第三方核验）：license.png")
        ui.click("授权委托书")
        ui.click("选择文件并上传")
        ui.pick(png("letter.png"))
        ui.waitFor("授权委托书 · letter.png")

        ui.click("预览")
        // The preview loads asynchronously, so the test waits for its image tag.
        ui.waitUntil("the picture of the material") { ui.hasTag("enterprise-review-preview-image") }
        ui.click("关闭")
        ui.click("删除")
        ui.click("确认删除")
        ui.waitFor("材料已标记删除")
        // Deleting the license leaves only the letter as an active material.
        ui.waitUntil("the deleted material leaves the list") { !ui.has("license.png") }
        ui.toggle(0)
        ui.click("带材料提交人工审核")
        ui.waitFor("认证状态：认证中")
        // One material remains active: the letter, after the license was deleted.
        assertEquals(1, asUser(admin) { listCertMaterials().getOrThrow().items.count { it.status == "active" } })

        // A second rejection puts the enterprise in the state where an appeal is allowed.
        asUser(admin) { mockReviewEnterpriseCertification(false, "授权书缺少盖章").getOrThrow() }
        ui.back()
        ui.click("认证材料与申诉")
        ui.type("申诉理由", "授权书已补盖公章")
        ui.click("提交申诉")
        ui.waitFor("待人工复核 · 授权书已补盖公章")
    }

    @Test
    fun j28_materialsAndAppealsAreRefusedWhereTheServerSaysSo() {
        certify()
        join()
        asUser(employee) {
            // Only the admin may upload; the employee is refused even with a valid image.
            assertEquals("仅企业管理员可上传/删除认证材料、提交申诉", uploadCertMaterial("other", "a.png", "image/png", png("a.png").readBytes()).refusal())
        }
        asUser(admin) {
            // The type is judged by the bytes, so text labelled image/png is refused.
            assertEquals("不支持的材料类型：仅支持 PDF/PNG/JPEG（按文件内容判定）", uploadCertMaterial("other", "a.txt", "image/png", "文本".toByteArray()).refusal())
            // A material that was uploaded and then deleted cannot be submitted with a
            // certification.
            val gone = uploadCertMaterial("other", "b.png", "image/png", png("b.png").readBytes()).getOrThrow().material.id
            deleteCertMaterial(gone).getOrThrow()
            assertEquals(
                "材料无效（不存在/不属于本企业/已删除），请刷新后重试",
                submitEnterpriseCertificationWithMaterials(company, "91310000MA1K" + admin.takeLast(6), materialIds = listOf(gone)).refusal(),
            )
            // The enterprise is certified, not rejected after review, so the appeal is refused.
            assertEquals("当前认证状态不可申诉：仅人工审核驳回后可提交申诉", submitCertificationAppeal("请复核").refusal())
        }
    }

    @Test
    fun j29_anEmployeesRequestIsApprovedByTheAdmin() {
        certify()
        join()
        val ui = startSignedIn(employee)
        ui.openTool("内部申请审批")
        ui.type("记一段原话", "我周三周四请假两天")
        ui.click("记下这句话")
        ui.click("本人已确认")
        ui.click("整理成申请单")
        ui.type("标题（系统预填，可改）", "小王请假两天")
        ui.type("请假天数（天，数字）", "2")
        ui.type("开始日期（YYYY-MM-DD）", "2026-07-01")
        ui.type("结束日期（YYYY-MM-DD）", "2026-07-02")
        ui.click("提交审批")
        ui.scrollTo("申请已提交，等待企业审批人处理")

        val approver = startSignedIn(admin)
        approver.openTool("内部申请审批")
        approver.click("待我审批")
        approver.click("小王请假两天")
        approver.type("审批意见", "同意")
        approver.click("通过")
        approver.scrollTo("申请审批记录已生成（审批结果：通过）")
    }

    @Test
    fun j29_onlyTheApplicantSubmitsAndWithdrawsAndAnotherApproverDecidesOnce() {
        certify()
        join()
        val id = asUser(employee) {
            // The request is created as a draft and then submitted.
            val id = createEnterpriseRequest(EnterpriseRequestCreateRequest("leave", "请假", status = "draft")).getOrThrow().request.id
            submitEnterpriseRequest(id).getOrThrow()
            // The applicant cannot decide on their own request.
            assertEquals("没有权限执行此操作", decideEnterpriseRequest(id, "approve").refusal())
            id
        }
        asUser(admin) {
            decideEnterpriseRequest(id, "return", "请补充日期").getOrThrow()
            // After the request is returned, a second decision is a state conflict.
            assertEquals("状态冲突，请刷新后重试", decideEnterpriseRequest(id, "approve").refusal())
            // Only the applicant may withdraw.
            assertEquals("没有权限执行此操作", withdrawEnterpriseRequest(id).refusal())
        }
        asUser(employee) {
            // A returned request can be submitted again and then withdrawn, ending as withdrawn.
            submitEnterpriseRequest(id).getOrThrow()
            withdrawEnterpriseRequest(id).getOrThrow()
            assertEquals("withdrawn", listEnterpriseRequests("mine").getOrThrow().items.single().status)
        }
    }

    @Test
    fun j30_aNoticeReachesOnlyAnEmployeeWhoAcknowledgesIt() {
        certify()
        join()
        val ui = startSignedIn(admin)
        ui.openTool("企业通知")
        ui.type("原话", "下周一入职，岗位客服")
        ui.click("记下这句话")
        ui.click("本人已确认")
        ui.click("整理成通知单")
        ui.type("通知标题（需你确认/编辑，不接受系统默认）", "小王录用通知")
        // A new phone is not an employee, so the notice is refused before the real recipient is
        // tried.
        ui.type("收件方手机号（须为本企业现有员工）", newPhone())
        ui.click("发送通知")
        ui.scrollTo("接收人不是本企业在职员工")
        ui.type("收件方手机号（须为本企业现有员工）", employee)
        ui.click("发送通知")
        ui.scrollTo("通知已发送（送达个人收件箱）")

        val inbox = startSignedIn(employee)
        inbox.click("企业通知回执（1）")
        inbox.click("小王录用通知")
        inbox.click("我收到了（签收）")
        inbox.scrollTo("通知送达/签收记录已生成")
    }

    @Test
    fun j30_onlySendersWithTheRoleSendAndAnAnsweredNoticeStaysAnswered() {
        certify()
        join()
        // A notice from the employee to the admin, sent before and after the employee gets the
        // sender role.
        val notice = EnterpriseNoticeCreateRequest("offer", "录用通知", admin)
        asUser(employee) { assertEquals("没有权限执行此操作", createEnterpriseNotice(notice).refusal()) }
        asUser(admin) {
            val member = enterpriseMe().getOrThrow().members.single { it.name == "小王" }
            // Granting notice_sender is what lets the employee send.
            patchEnterpriseMember(member.id, extraRoles = listOf("format_issuer", "notice_sender")).getOrThrow()
        }
        asUser(employee) { createEnterpriseNotice(notice).getOrThrow() }
        asUser(admin) {
            val id = listEnterpriseNoticeInbox().getOrThrow().items.single().id
            ackEnterpriseNotice(id).getOrThrow()
            // A notice that has been acknowledged cannot then be objected to.
            assertEquals("状态冲突，请刷新后重试", objectEnterpriseNotice(id, "不同意").refusal())
        }
    }

    @Test
    fun j31_theEmployeeConfirmsEveryKeyItemThenTheForm() {
        certify()
        join()
        val ui = startSignedIn(admin)
        ui.openTool("格式合同确认")
        ui.type("接收人手机号", employee)
        ui.click("发起")
        ui.scrollTo("格式合同确认书已发起")

        val inbox = startSignedIn(employee)
        inbox.click("格式合同确认（1）")
        inbox.click("onboarding_confirmation")
        // The form has three key items, and each is confirmed before the whole form.
        repeat(3) { inbox.click("确认该项") }
        inbox.click("个人确认（已逐项确认）")
        inbox.scrollTo("格式合同确认记录已生成（接收方已逐项确认）")
    }

    @Test
    fun j31_theFormIsConfirmedOnlyAfterEveryItemAndAQuestionLeavesItOpen() {
        certify()
        join()
        asUser(admin) { createFormatDoc(FormatDocCreateRequest("onboarding_confirmation", employee)).getOrThrow() }
        asUser(employee) {
            val doc = listFormatInbox().getOrThrow().items.single()
            confirmFormatItem(doc.id, doc.keyItems.first()).getOrThrow()
            // With one item confirmed, confirming the form is refused.
            assertEquals("请先逐项确认全部重点项，再个人确认", confirmFormatDoc(doc.id).refusal())
            // Asking a question marks the form questioned but leaves it open for the remaining
            // items.
            assertEquals("questioned", questionFormatDoc(doc.id, "试用期能否缩短？").getOrThrow().doc.status)
            doc.keyItems.drop(1).forEach { confirmFormatItem(doc.id, it).getOrThrow() }
            assertEquals("confirmed", confirmFormatDoc(doc.id).getOrThrow().doc.status)
        }
    }

    @Test
    fun j32_theSignerConfirmsEveryMaterialBeforeSigningWithAReservation() {
        certify()
        join()
        val ui = startSignedIn(admin)
        ui.openTool("AI 签核")
        ui.type("签核人手机号（11 位）", employee)
        ui.click("生成模拟 AI 建议事件")
        ui.scrollTo("模拟 AI 建议事件已生成")

        val inbox = startSignedIn(employee)
        inbox.click("AI 门禁签核（1）")
        inbox.click("AI 采购门禁签核")
        // The event has three materials, and each is viewed before signing.
        repeat(3) { inbox.click("确认已查看") }
        inbox.type("保留意见", "供应商报价偏高")
        inbox.click("确认签核")
        inbox.scrollTo("员工已逐份确认材料并保留意见")
    }

    @Test
    fun j32_onlyTheSignerSignsOnceAndOnlyAfterEveryMaterial() {
        certify()
        join()
        val id = asUser(admin) { createAiSignoff(AiSignoffCreateRequest(recipientPhone = employee)).getOrThrow().event.id }
        // The admin who created the event is not its signer, so the admin is refused.
        asUser(admin) { assertEquals("没有权限执行此操作", decideAiSignoff(id, "signed").refusal()) }
        asUser(employee) {
            val event = listAiSignoffInbox().getOrThrow().items.single()
            // Signing before every material is confirmed is refused.
            assertEquals("请先逐份确认全部材料，再签核", decideAiSignoff(id, "signed").refusal())
            event.materials.forEach { confirmAiSignoffMaterial(id, it.id).getOrThrow() }
            assertEquals("signed", decideAiSignoff(id, "signed").getOrThrow().event.status)
            // An event that is already signed cannot be declined afterwards.
            assertEquals("状态冲突，请刷新后重试", decideAiSignoff(id, "declined", "改主意").refusal())
        }
    }

    @Test
    fun j33_twoCertifiedEnterprisesRecordAPocAndBothSignersConfirm() {
        val other = newPhone()
        val otherCompany = "乙公司$other"
        certify()
        certify(other, otherCompany)
        // Each admin authorizes themselves, so both enterprises have a signer for the POC.
        authorize(admin)
        authorize(other, by = other)
        val ui = startSignedIn(admin)
        ui.openEnterprise()
        ui.scrollTo("打开合同工作台 POC")
        ui.click("打开合同工作台 POC")
        ui.click("发起 POC 确认记录")
        ui.type("对方企业名称或统一社会信用代码", otherCompany)
        ui.click("查询对方企业")
        // The company name appears twice once the lookup answers, in the typed query and in the
        // result.
        ui.waitUntil("the lookup answers") { ui.texts().count { it == otherCompany } == 2 }
        ui.click(otherCompany)
        ui.click("填入 A7-4 POC 示例事实（仅演示）")
        ui.scrollTo("发起 POC 确认记录（发送邀请）")
        ui.click("发起 POC 确认记录（发送邀请）")
        ui.scrollTo("POC 确认记录已发起")

        val counterparty = startSignedIn(other)
        counterparty.openEnterprise()
        counterparty.scrollTo("打开合同工作台 POC")
        counterparty.click("打开合同工作台 POC")
        counterparty.click("待我处理")
        counterparty.click("点击查看详情")
        counterparty.scrollTo("接受邀请（企业操作）")
        counterparty.click("接受邀请（企业操作）")
        counterparty.scrollTo("我已阅读模板版本")
        counterparty.click("我已阅读模板版本")
        counterparty.scrollTo("授权签署人本人确认（非合同）")
        counterparty.click("授权签署人本人确认（非合同）")
        counterparty.scrollTo("本人确认已记录（单方；非合同）")

        // The admin confirms through the repository after the counterparty has accepted and
        // confirmed. That record is the single one listed as sent.
        val status = asUser(admin) {
            val pocs = Graph.b2bPocRepo
            val id = pocs.list("sent").getOrThrow().items.single().id
            pocs.confirm(id, acknowledge = true).getOrThrow().record.status
        }
        assertEquals("confirmed", status)
    }

    @Test
    fun j33_onlyACertifiedEnterpriseIssuesAndSignersConfirmOnlyAfterAcceptance() {
        val other = newPhone()
        // The other enterprise submits its certification but is not yet reviewed, so it is not
        // certified.
        asUser(other) { submitEnterpriseCertification(EnterpriseCertSubmitRequest("丙公司$other", "91310000MA1K" + other.takeLast(6))).getOrThrow() }
        certify()
        authorize(admin)
        val otherId = asUser(other) {
            val pocs = Graph.b2bPocRepo
            // Creating a POC is refused while the enterprise is uncertified. The mock review below
            // then certifies it.
            assertEquals("企业认证不可用：POC 仅限 dev/test 模拟认证企业，请切换已认证企业账号", pocs.create(enterpriseMe().getOrThrow().enterprise.id, 100).refusal())
            mockReviewEnterpriseCertification(true).getOrThrow()
            enterpriseMe().getOrThrow().enterprise.id
        }
        asUser(admin) {
            val pocs = Graph.b2bPocRepo
            val id = pocs.create(otherId, 1_800_000).getOrThrow().record.id
            // The other enterprise has not accepted the invitation, so confirming is refused.
            assertEquals("对方企业尚未接受邀请，暂不能确认；请先由对方企业接受邀请", pocs.confirm(id, acknowledge = true).refusal())
        }
    }
}
