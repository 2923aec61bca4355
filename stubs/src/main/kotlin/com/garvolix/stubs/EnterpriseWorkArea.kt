// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// work inside an enterprise — internal approval requests, notices to employees, standard-form
// confirmations, AI sign-off events (a rule-based stand-in, no model) and the B2B POC records.
package com.garvolix.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** An internal request (EnterpriseRequestView). */
private class StubRequest(
    val id: String,
    val enterpriseId: String,
    val type: String,
    val title: String,
    val fields: JsonObject,
    val applicant: EnterpriseMember,
    val createdAt: Instant,
) {
    var status = "draft"
    var approverPhone: String? = null
    var note: String? = null
    var decidedAt: Instant? = null

    /** Who decides: the admin for leave, finance for money, legal for a seal. */
    val requiredRoles = when (type) {
        "purchase_payment", "reimbursement" -> listOf("finance_approver", "admin")
        "seal" -> listOf("legal", "admin")
        else -> listOf("admin")
    }

    fun toJson(phone: String) = obj(
        "id" to id, "enterpriseId" to enterpriseId, "type" to type, "title" to title, "fields" to fields,
        "requiredRoles" to requiredRoles, "status" to status, "applicantPhoneMasked" to maskPhone(applicant.phone),
        "applicantName" to applicant.name, "approverPhoneMasked" to approverPhone?.let(::maskPhone), "note" to note,
        "createdAt" to createdAt.toString(), "decidedAt" to decidedAt?.toString(), "isMine" to (applicant.phone == phone),
    )
}

/** A notice to one employee (EnterpriseNoticeView). */
private class StubNotice(
    val id: String,
    val enterpriseId: String,
    val type: String,
    val title: String,
    val fields: JsonObject,
    val sender: EnterpriseMember,
    val recipient: EnterpriseMember,
    val sentAt: Instant,
) {
    var status = "sent"
    var objectionNote: String? = null
    var ackedAt: Instant? = null

    fun toJson(phone: String) = obj(
        "id" to id, "enterpriseId" to enterpriseId, "type" to type, "title" to title, "fields" to fields,
        "status" to status, "senderPhoneMasked" to maskPhone(sender.phone), "senderName" to sender.name,
        "recipientPhoneMasked" to maskPhone(recipient.phone), "recipientName" to recipient.name,
        "objectionNote" to objectionNote, "sentAt" to sentAt.toString(), "ackedAt" to ackedAt?.toString(),
        "createdAt" to sentAt.toString(), "isRecipient" to (recipient.phone == phone),
    )
}

/** A standard-form template (FormatTemplateView). */
private class FormatTemplate(val key: String, val type: String, val title: String, val body: String, val keyItems: List<String>) {
    fun toJson() = obj(
        "id" to "tpl_$key", "templateKey" to key, "type" to type, "title" to title, "version" to "v1",
        "body" to body, "keyItems" to keyItems, "legalReviewFlag" to false,
    )
}

private val formatTemplates = listOf(
    FormatTemplate(
        "onboarding_confirmation", "onboarding", "员工入职确认书（模拟模板）",
        "（测试替身）员工入职确认书：岗位、试用期与薪酬发放方式以下列重点项为准，逐项确认后由本人确认。",
        listOf("岗位与工作地点", "试用期与考核方式", "薪酬发放方式"),
    ),
)

/** A standard-form document sent to one employee (FormatDocView). */
private class FormatDoc(
    val id: String,
    val enterpriseId: String,
    val template: FormatTemplate,
    val sender: EnterpriseMember,
    val recipient: EnterpriseMember,
    val sentAt: Instant,
) {
    var status = "sent"
    val itemConfirmations = mutableListOf<String>()
    var question: String? = null
    var confirmedAt: Instant? = null

    fun toJson(phone: String) = obj(
        "id" to id, "enterpriseId" to enterpriseId, "templateId" to "tpl_${template.key}", "templateKey" to template.key,
        "templateVersion" to "v1", "templateBody" to template.body, "keyItems" to template.keyItems,
        "status" to status, "senderPhoneMasked" to maskPhone(sender.phone), "senderName" to sender.name,
        "recipientPhoneMasked" to maskPhone(recipient.phone), "recipientName" to recipient.name,
        "itemConfirmations" to itemConfirmations, "question" to question, "sentAt" to sentAt.toString(),
        "confirmedAt" to confirmedAt?.toString(), "isRecipient" to (recipient.phone == phone),
    )
}

/** An AI sign-off event (AiSignoffEventView) and its mock materials (AiSignoffMaterialView). */
private class SignoffEvent(
    val id: String,
    val enterpriseId: String,
    val eventType: String,
    val title: String,
    val summary: String,
    val creatorPhone: String,
    val signer: EnterpriseMember,
    val createdAt: Instant,
) {
    var status = "sent"
    var reservationNote: String? = null
    var signedAt: Instant? = null

    /** The rule-based stand-in's three materials, named after the event type. */
    val materials = materialNames(eventType).mapIndexed { i, name ->
        linkedMapOf<String, Any?>(
            "id" to "${id}_m${i + 1}", "filename" to name, "mimeType" to "application/pdf", "sizeBytes" to 0L,
            "version" to "v1", "sha256" to sha256("$id/$name"), "sequence" to i + 1, "confirmed" to false,
        )
    }

    fun toJson(phone: String) = obj(
        "id" to id, "enterpriseId" to enterpriseId, "eventType" to eventType, "title" to title, "summary" to summary,
        "status" to status, "signerPhoneMasked" to maskPhone(signer.phone), "signerName" to signer.name,
        "reservationNote" to reservationNote, "signedAt" to signedAt?.toString(), "createdAt" to createdAt.toString(),
        "materials" to materials, "isSigner" to (signer.phone == phone),
    )
}

/** The gate an event type names, for the title and summary the stand-in writes when none is sent. */
private fun gateName(eventType: String) = when (eventType) {
    "procurement_gate" -> "采购门禁"
    "security_gate" -> "安全门禁"
    "supplier_gate" -> "供应商准入"
    "compliance_gate" -> "合规门禁"
    else -> eventType
}

private fun materialNames(eventType: String) = when (eventType) {
    "procurement_gate" -> listOf("采购申请单.pdf", "比价记录.pdf", "供应商资质.pdf")
    else -> listOf("$eventType-材料1.pdf", "$eventType-材料2.pdf", "$eventType-材料3.pdf")
}

private const val POC_TEMPLATE = "a7-4-service-outsourcing-poc"

/** A B2B POC record between two enterprises (B2bPocRecordView). */
private class PocRecord(
    val id: String,
    val initiatorId: String,
    val counterpartyId: String,
    val createdByPhone: String,
    val amountCents: Long,
    val servicePeriod: String,
    val serviceItems: List<String>,
    val sentAt: Instant,
) {
    var status = "sent"
    var acceptedAt: Instant? = null
    var acceptedBy: Pair<String, String>? = null
    var initiatorConfirmedAt: Instant? = null
    var counterpartyConfirmedAt: Instant? = null
    var completedAt: Instant? = null
    var declinedByEnterpriseId: String? = null
    var declinedReason: String? = null
    val confirmations = mutableListOf<JsonObject>()

    fun facts() = obj("amountCents" to amountCents, "servicePeriod" to servicePeriod, "serviceItems" to serviceItems)

    fun toJson() = obj(
        "id" to id, "title" to "A7-4 服务外包 POC 确认记录", "templateKey" to POC_TEMPLATE, "templateVersion" to "v1",
        "body" to "（测试替身）服务外包 POC 确认记录：双方企业授权签署人各自本人确认下列事实；非合同。",
        "keyItems" to listOf("金额", "服务期限", "服务项"), "amountCents" to amountCents,
        "servicePeriod" to servicePeriod, "serviceItems" to serviceItems, "facts" to facts(), "status" to status,
        "relationship" to obj(
            "initiatorEnterpriseId" to initiatorId, "counterpartyEnterpriseId" to counterpartyId,
            "invitationStatus" to if (acceptedAt != null) "accepted" else "pending_accept",
            "acceptedAt" to acceptedAt?.toString(), "acceptedByPhoneMasked" to acceptedBy?.first?.let(::maskPhone),
            "acceptedByRole" to acceptedBy?.second,
        ),
        "createdByPhoneMasked" to maskPhone(createdByPhone), "sentAt" to sentAt.toString(),
        "acceptedAt" to acceptedAt?.toString(), "initiatorConfirmedAt" to initiatorConfirmedAt?.toString(),
        "counterpartyConfirmedAt" to counterpartyConfirmedAt?.toString(), "completedAt" to completedAt?.toString(),
        "declinedByEnterpriseId" to declinedByEnterpriseId, "declinedReason" to declinedReason,
        "confirmations" to confirmations,
        "completion" to completedAt?.let { obj("text" to "双企业确认记录已生成（POC；非合同）", "completedAt" to it.toString()) },
    )
}

fun Router.enterpriseWorkArea(state: StubState) {
    val store = state.enterprises
    val requests = mutableListOf<StubRequest>()
    val notices = mutableListOf<StubNotice>()
    val formatDocs = mutableListOf<FormatDoc>()
    val signoffs = mutableListOf<SignoffEvent>()
    val pocs = mutableListOf<PocRecord>()

    // The inbox counts of the profile aggregate.
    state.profileParts += { account ->
        mapOf(
            "formatPending" to formatDocs.count { it.recipient.phone == account.phone && it.status != "confirmed" },
            "noticePending" to notices.count { it.recipient.phone == account.phone && it.status == "sent" },
            "aiPending" to signoffs.count { it.signer.phone == account.phone && it.status == "sent" },
        )
    }

    /** The caller's active enterprise and member record, or 403. */
    fun memberOf(call: Call): Pair<StubEnterprise, EnterpriseMember> {
        val phone = call.account().phone
        val e = store.require(phone)
        return e to e.member(phone)!!
    }

    /** A current employee of [e] by the phone sent, or 422. */
    fun employee(e: StubEnterprise, phone: String) =
        e.member(phone) ?: throw HttpError(422, "recipient_not_employee", "接收人不是本企业在职员工（需先邀请并由本人接受）")

    // ---------- Internal requests ----------

    /** A request of the caller's enterprise, or 404. */
    fun requestOf(call: Call): Pair<String, StubRequest> {
        val (e, m) = memberOf(call)
        return m.phone to (requests.firstOrNull { it.id == call.params["id"] && it.enterpriseId == e.id }
            ?: throw HttpError(404, "request_not_found", "no such request"))
    }

    fun notifyApprovers(e: StubEnterprise, r: StubRequest) = e.members
        .filter { it.status == "active" && it.phone != r.applicant.phone && e.rolesOf(it.phone).any { role -> role in r.requiredRoles } }
        .forEach {
            state.postMessage(it.phone, "enterprise_request", "内部申请待审批：${r.title}", r.applicant.name,
                targetType = "enterprise_request", targetId = r.id, space = "enterprise")
        }

    // EnterpriseRequestCreateRequest → EnterpriseRequestResponse, as a draft or sent for approval.
    post("/api/v1/enterprise/requests") { call ->
        val (e, m) = memberOf(call)
        val status = call.string("status") ?: "pending"
        if (status !in listOf("draft", "pending")) throw HttpError(400, "validation_error", "status must be draft or pending")
        val r = StubRequest(state.newId("req_"), e.id, call.required("type"), call.required("title"),
            call.body["fields"] as? JsonObject ?: obj(), m, state.now())
        r.status = status
        requests += r
        if (status == "pending") notifyApprovers(e, r)
        obj("request" to r.toJson(m.phone))
    }

    // mine: the caller's own; todo: pending ones of others that one of the caller's roles decides.
    get("/api/v1/enterprise/requests") { call ->
        val (e, m) = memberOf(call)
        val roles = e.rolesOf(m.phone)
        val items = requests.filter { it.enterpriseId == e.id }.filter {
            when (call.query["scope"]) {
                "mine" -> it.applicant.phone == m.phone
                "todo" -> it.status == "pending" && it.applicant.phone != m.phone && it.requiredRoles.any { r -> r in roles }
                else -> throw HttpError(400, "validation_error", "scope must be mine or todo")
            }
        }
        obj("items" to items.asReversed().take(call.query["limit"]?.toIntOrNull() ?: 50).map { it.toJson(m.phone) })
    }

    get("/api/v1/enterprise/requests/{id}") { call ->
        val (phone, r) = requestOf(call)
        obj("request" to r.toJson(phone))
    }

    // approve / reject / return, by a holder of a required role other than the applicant.
    post("/api/v1/enterprise/requests/{id}/decide") { call ->
        val (phone, r) = requestOf(call)
        val e = store.require(phone)
        if (r.applicant.phone == phone || e.rolesOf(phone).none { it in r.requiredRoles }) {
            throw HttpError(403, "not_approver", "not an approver of this request")
        }
        if (r.status != "pending") throw HttpError(409, "not_pending", "request is not pending")
        r.status = when (call.required("decision")) {
            "approve" -> "approved"
            "reject" -> "rejected"
            "return" -> "returned"
            else -> throw HttpError(400, "validation_error", "decision must be approve, reject or return")
        }
        r.approverPhone = phone
        r.note = call.string("note")
        r.decidedAt = state.now()
        state.postMessage(r.applicant.phone, "enterprise_request", "内部申请审批结果：${r.title}", r.status,
            targetType = "enterprise_request", targetId = r.id, space = "enterprise")
        obj("request" to r.toJson(phone))
    }

    // The applicant sends a draft (or a returned request) for approval.
    post("/api/v1/enterprise/requests/{id}/submit") { call ->
        val (phone, r) = requestOf(call)
        if (r.applicant.phone != phone) throw HttpError(403, "not_applicant", "only the applicant submits")
        if (r.status != "draft" && r.status != "returned") throw HttpError(409, "not_draft", "request is not a draft")
        r.status = "pending"
        notifyApprovers(store.require(phone), r)
        obj("request" to r.toJson(phone))
    }

    post("/api/v1/enterprise/requests/{id}/withdraw") { call ->
        val (phone, r) = requestOf(call)
        if (r.applicant.phone != phone) throw HttpError(403, "not_applicant", "only the applicant withdraws")
        if (r.status != "pending") throw HttpError(409, "not_pending", "request is not pending")
        r.status = "withdrawn"
        obj("request" to r.toJson(phone))
    }

    // ---------- Notices ----------

    fun noticeFor(call: Call): Pair<String, StubNotice> {
        val phone = call.account().phone
        return phone to (notices.firstOrNull { it.id == call.params["id"] && (it.recipient.phone == phone || it.sender.phone == phone) }
            ?: throw HttpError(404, "notice_not_found", "no such notice"))
    }

    fun receivedNotice(call: Call): Pair<String, StubNotice> = noticeFor(call).also { (phone, n) ->
        if (n.recipient.phone != phone) throw HttpError(403, "not_recipient", "only the recipient answers")
        if (n.status != "sent") throw HttpError(409, "notice_answered", "notice already answered")
    }

    // EnterpriseNoticeCreateRequest → EnterpriseNoticeResponse: from an admin or notice sender to a
    // current employee, delivered to the employee's inbox.
    post("/api/v1/enterprise/notices") { call ->
        val phone = call.account().phone
        val e = store.requireRole(phone, "not_notice_sender", "admin", "notice_sender")
        val n = StubNotice(state.newId("ntc_"), e.id, call.required("type"), call.required("title"),
            call.body["fields"] as? JsonObject ?: obj(), e.member(phone)!!, employee(e, call.required("recipientPhone")), state.now())
        notices += n
        state.postMessage(n.recipient.phone, "enterprise_notice", "企业通知：${n.title}", e.companyName,
            targetType = "enterprise_notice", targetId = n.id, space = "enterprise")
        obj("notice" to n.toJson(phone))
    }

    get("/api/v1/enterprise/notices/sent") { call ->
        val phone = call.account().phone
        obj("items" to notices.filter { it.sender.phone == phone }.asReversed().map { it.toJson(phone) })
    }

    get("/api/v1/enterprise/notices/inbox") { call ->
        val phone = call.account().phone
        obj("items" to notices.filter { it.recipient.phone == phone }.asReversed().map { it.toJson(phone) })
    }

    get("/api/v1/enterprise/notices/{id}") { call ->
        val (phone, n) = noticeFor(call)
        obj("notice" to n.toJson(phone))
    }

    // Acknowledged: received and read, not agreed.
    post("/api/v1/enterprise/notices/{id}/ack") { call ->
        val (phone, n) = receivedNotice(call)
        n.status = "acknowledged"
        n.ackedAt = state.now()
        obj("notice" to n.toJson(phone))
    }

    post("/api/v1/enterprise/notices/{id}/object") { call ->
        val (phone, n) = receivedNotice(call)
        n.objectionNote = call.required("reason")
        n.status = "objected"
        state.postMessage(n.sender.phone, "enterprise_notice", "企业通知有异议：${n.title}", n.objectionNote.orEmpty(),
            targetType = "enterprise_notice", targetId = n.id, space = "enterprise")
        obj("notice" to n.toJson(phone))
    }

    // ---------- Standard-form documents ----------

    get("/api/v1/enterprise/format/templates") { call ->
        call.account()
        obj("items" to formatTemplates.map { it.toJson() })
    }

    fun docFor(call: Call): Pair<String, FormatDoc> {
        val phone = call.account().phone
        return phone to (formatDocs.firstOrNull { it.id == call.params["id"] && (it.recipient.phone == phone || it.sender.phone == phone) }
            ?: throw HttpError(404, "doc_not_found", "no such document"))
    }

    fun receivedDoc(call: Call): Pair<String, FormatDoc> = docFor(call).also { (phone, d) ->
        if (d.recipient.phone != phone) throw HttpError(403, "not_recipient", "only the recipient confirms")
        if (d.status == "confirmed") throw HttpError(409, "doc_confirmed", "document already confirmed")
    }

    // FormatDocCreateRequest → FormatDocResponse: a template snapshot for a current employee.
    post("/api/v1/enterprise/format/docs") { call ->
        val phone = call.account().phone
        val e = store.requireRole(phone, "not_format_issuer", "admin", "format_issuer")
        val template = formatTemplates.firstOrNull { it.key == call.required("templateKey") }
            ?: throw HttpError(422, "template_not_found", "模板不存在")
        val d = FormatDoc(state.newId("fmt_"), e.id, template, e.member(phone)!!, employee(e, call.required("recipientPhone")), state.now())
        formatDocs += d
        state.postMessage(d.recipient.phone, "enterprise_format", "格式合同确认：${template.title}", e.companyName,
            targetType = "enterprise_format", targetId = d.id, space = "enterprise")
        obj("doc" to d.toJson(phone))
    }

    get("/api/v1/enterprise/format/docs/sent") { call ->
        val phone = call.account().phone
        obj("items" to formatDocs.filter { it.sender.phone == phone }.asReversed().map { it.toJson(phone) })
    }

    get("/api/v1/enterprise/format/inbox") { call ->
        val phone = call.account().phone
        obj("items" to formatDocs.filter { it.recipient.phone == phone }.asReversed().map { it.toJson(phone) })
    }

    get("/api/v1/enterprise/format/docs/{id}") { call ->
        val (phone, d) = docFor(call)
        obj("doc" to d.toJson(phone))
    }

    // One key item of the template, confirmed by the recipient.
    post("/api/v1/enterprise/format/docs/{id}/items") { call ->
        val (phone, d) = receivedDoc(call)
        val item = call.required("keyItem")
        if (item !in d.template.keyItems) throw HttpError(422, "unknown_key_item", "不是该模板的重点项")
        if (item !in d.itemConfirmations) d.itemConfirmations += item
        obj("doc" to d.toJson(phone))
    }

    // The personal confirmation, once every key item is confirmed.
    post("/api/v1/enterprise/format/docs/{id}/confirm") { call ->
        val (phone, d) = receivedDoc(call)
        if (!d.itemConfirmations.containsAll(d.template.keyItems)) {
            throw HttpError(422, "items_unconfirmed", "请先逐项确认全部重点项，再个人确认")
        }
        d.status = "confirmed"
        d.confirmedAt = state.now()
        obj("doc" to d.toJson(phone))
    }

    post("/api/v1/enterprise/format/docs/{id}/question") { call ->
        val (phone, d) = receivedDoc(call)
        d.question = call.required("question")
        d.status = "questioned"
        state.postMessage(d.sender.phone, "enterprise_format", "格式合同确认有疑问：${d.template.title}", d.question.orEmpty(),
            targetType = "enterprise_format", targetId = d.id, space = "enterprise")
        obj("doc" to d.toJson(phone))
    }

    // ---------- AI sign-off ----------

    fun signoffFor(call: Call): Pair<String, SignoffEvent> {
        val phone = call.account().phone
        return phone to (signoffs.firstOrNull { it.id == call.params["id"] && (it.signer.phone == phone || it.creatorPhone == phone) }
            ?: throw HttpError(404, "signoff_not_found", "no such sign-off event"))
    }

    fun signerPending(call: Call): Pair<String, SignoffEvent> = signoffFor(call).also { (phone, ev) ->
        if (ev.signer.phone != phone) throw HttpError(403, "not_signer", "only the signer acts")
        if (ev.status != "sent") throw HttpError(409, "signoff_decided", "event already decided")
    }

    // AiSignoffCreateRequest → AiSignoffEventResponse: a mock AI event for a current employee to
    // sign; the title and summary left at their defaults are written from the event type.
    post("/api/v1/enterprise/signoffs") { call ->
        val (e, m) = memberOf(call)
        val type = call.string("eventType") ?: "procurement_gate"
        val gate = gateName(type)
        val ev = SignoffEvent(
            state.newId("sgn_"), e.id, type, call.string("title") ?: "AI ${gate}签核",
            call.string("summary") ?: "AI 检测到$gate，汇总 3 份材料请员工签核；AI 仅建议，不代替人工审批。",
            m.phone, employee(e, call.required("recipientPhone")), state.now(),
        )
        signoffs += ev
        state.postMessage(ev.signer.phone, "enterprise_signoff", "AI 签核：${ev.title}", ev.summary,
            targetType = "enterprise_signoff", targetId = ev.id, space = "enterprise")
        obj("event" to ev.toJson(m.phone))
    }

    get("/api/v1/enterprise/signoffs/inbox") { call ->
        val phone = call.account().phone
        obj("items" to signoffs.filter { it.signer.phone == phone }.asReversed().map { it.toJson(phone) })
    }

    get("/api/v1/enterprise/signoffs/sent") { call ->
        val phone = call.account().phone
        obj("items" to signoffs.filter { it.creatorPhone == phone }.asReversed().map { it.toJson(phone) })
    }

    get("/api/v1/enterprise/signoffs/{id}") { call ->
        val (phone, ev) = signoffFor(call)
        obj("event" to ev.toJson(phone))
    }

    post("/api/v1/enterprise/signoffs/{id}/materials/{materialId}/confirm") { call ->
        val (phone, ev) = signerPending(call)
        val material = ev.materials.firstOrNull { it["id"] == call.params["materialId"] }
            ?: throw HttpError(404, "material_not_found", "no such material")
        material["confirmed"] = true
        material["confirmedAt"] = state.now().toString()
        obj("event" to ev.toJson(phone))
    }

    // signed (every material confirmed first) or declined, either with a reservation note; a
    // signature with one is signed_with_reservation.
    post("/api/v1/enterprise/signoffs/{id}/signoff") { call ->
        val (phone, ev) = signerPending(call)
        val decision = call.required("decision")
        if (decision !in listOf("signed", "declined")) throw HttpError(400, "validation_error", "decision must be signed or declined")
        if (decision == "signed" && ev.materials.any { it["confirmed"] != true }) {
            throw HttpError(422, "materials_unconfirmed", "请先逐份确认全部材料，再签核")
        }
        ev.reservationNote = call.string("reservation")?.takeIf { it.isNotBlank() }
        ev.status = if (decision == "signed" && ev.reservationNote != null) "signed_with_reservation" else decision
        ev.signedAt = state.now()
        state.postMessage(ev.creatorPhone, "enterprise_signoff", "AI 签核结果：${ev.title}", decision,
            targetType = "enterprise_signoff", targetId = ev.id, space = "enterprise")
        obj("event" to ev.toJson(phone))
    }

    // ---------- B2B POC ----------

    /** A record the caller's enterprise is a side of, with that side's id. */
    fun pocOf(call: Call): Triple<String, StubEnterprise, PocRecord> {
        val phone = call.account().phone
        val e = store.require(phone)
        val rec = pocs.firstOrNull { it.id == call.params["id"] }
            ?: throw HttpError(404, "poc_not_found", "no such record")
        if (e.id != rec.initiatorId && e.id != rec.counterpartyId) throw HttpError(403, "cross_enterprise_forbidden", "not a side")
        return Triple(phone, e, rec)
    }

    fun requireOpen(rec: PocRecord) {
        if (rec.status == "confirmed" || rec.status == "declined") throw HttpError(409, "poc_terminal", "record is final")
    }

    fun requireSigner(e: StubEnterprise, phone: String) {
        if ("authorized_signer" !in e.rolesOf(phone)) throw HttpError(403, "not_authorized_signer", "only an authorized signer")
    }

    get("/api/v1/enterprise/b2b-poc/records") { call ->
        val e = store.require(call.account().phone)
        val scope = call.query["scope"] ?: "sent"
        val items = pocs.filter { if (scope == "inbox") it.counterpartyId == e.id else it.initiatorId == e.id }
        obj("items" to items.asReversed().map { it.toJson() }, "scope" to scope, "poc" to true, "nonContract" to true)
    }

    // B2bPocCreateRequest → B2bPocRecordResponse: an admin or signer of a certified enterprise
    // invites another certified enterprise.
    post("/api/v1/enterprise/b2b-poc/records") { call ->
        val phone = call.account().phone
        val e = store.require(phone)
        if (!e.verified) throw HttpError(403, "certification_required", "enterprise certification not usable")
        if (e.rolesOf(phone).none { it == "admin" || it == "authorized_signer" }) throw HttpError(403, "not_issuer", "not an issuer")
        if ((call.string("templateKey") ?: POC_TEMPLATE) != POC_TEMPLATE) throw HttpError(422, "template_not_found", "no such template")
        val cp = store.enterprises[call.required("counterpartyEnterpriseId")]
            ?: throw HttpError(422, "counterparty_enterprise_not_found", "no such enterprise")
        if (cp.id == e.id) throw HttpError(422, "same_enterprise", "same enterprise")
        if (!cp.verified) throw HttpError(422, "counterparty_certification_required", "counterparty not certified")
        val amount = call.long("amountCents")?.takeIf { it >= 0 }
            ?: throw HttpError(400, "validation_error", "amountCents must be a whole number ≥ 0")
        val rec = PocRecord(state.newId("poc_"), e.id, cp.id, phone, amount, call.string("servicePeriod").orEmpty(),
            (call.body["serviceItems"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty(), state.now())
        pocs += rec
        obj("record" to rec.toJson())
    }

    get("/api/v1/enterprise/b2b-poc/records/{id}") { call -> obj("record" to pocOf(call).third.toJson()) }

    // The counterparty enterprise (its admin or signer) accepts the invitation.
    post("/api/v1/enterprise/b2b-poc/records/{id}/accept") { call ->
        val (phone, e, rec) = pocOf(call)
        if (e.id != rec.counterpartyId) throw HttpError(403, "not_counterparty", "only the counterparty accepts")
        requireOpen(rec)
        if (rec.acceptedAt != null) throw HttpError(409, "already_accepted", "already accepted")
        val role = e.rolesOf(phone).firstOrNull { it == "admin" || it == "authorized_signer" }
            ?: throw HttpError(403, "forbidden_role", "role not allowed")
        rec.acceptedAt = state.now()
        rec.acceptedBy = phone to role
        obj("record" to rec.toJson())
    }

    // Each side's authorized signer confirms in person once accepted; both make it final.
    post("/api/v1/enterprise/b2b-poc/records/{id}/confirm") { call ->
        val (phone, e, rec) = pocOf(call)
        requireSigner(e, phone)
        requireOpen(rec)
        if ((call.body["acknowledge"] as? JsonPrimitive)?.booleanOrNull != true) throw HttpError(400, "validation_error", "acknowledge required")
        if (rec.acceptedAt == null) throw HttpError(409, "invitation_not_accepted", "not accepted")
        val now = state.now()
        if (e.id == rec.initiatorId) {
            if (rec.initiatorConfirmedAt != null) throw HttpError(409, "already_confirmed", "confirmed already")
            rec.initiatorConfirmedAt = now
        } else {
            if (rec.counterpartyConfirmedAt != null) throw HttpError(409, "already_confirmed", "confirmed already")
            rec.counterpartyConfirmedAt = now
        }
        rec.confirmations += obj(
            "enterpriseId" to e.id, "actorPhoneMasked" to maskPhone(phone), "actorRole" to "authorized_signer",
            "action" to "confirm", "note" to call.string("note"), "at" to now.toString(), "factsSnapshot" to rec.facts(),
        )
        if (rec.initiatorConfirmedAt != null && rec.counterpartyConfirmedAt != null) {
            rec.status = "confirmed"
            rec.completedAt = now
        }
        obj("record" to rec.toJson())
    }

    post("/api/v1/enterprise/b2b-poc/records/{id}/decline") { call ->
        val (phone, e, rec) = pocOf(call)
        requireSigner(e, phone)
        requireOpen(rec)
        val reason = call.required("reason")
        if (reason.length > 300) throw HttpError(400, "validation_error", "reason too long")
        rec.status = "declined"
        rec.declinedByEnterpriseId = e.id
        rec.declinedReason = reason
        rec.confirmations += obj(
            "enterpriseId" to e.id, "actorPhoneMasked" to maskPhone(phone), "actorRole" to "authorized_signer",
            "action" to "decline", "note" to reason, "at" to state.now().toString(),
        )
        obj("record" to rec.toJson())
    }
}
