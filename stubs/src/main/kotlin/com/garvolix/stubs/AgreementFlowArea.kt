// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// an agreement after it is made — invitations (remote and in person), the guest's and the
// initiator's confirmations, withdrawal, evidence and proof, the enterprise two-step workflow,
// counterparty-enterprise links, the participants' own confirmations and the AI concession stand-in.
package com.garvolix.stubs

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

private val random = SecureRandom()
private val INVITE_TTL: Duration = Duration.ofDays(7)

/** Statuses after which nothing more is confirmed, invited or withdrawn. */
private val FINISHED = listOf("completed", "withdrawn", "declined")

/** Personal agreements whose counterparty may be an enterprise. */
private val LINKABLE = listOf("c2c_service", "c2c_lease", "c2c_sale")

/** The enterprise two-step workflow: (status, action) → the next status. */
private val ENTERPRISE_STEPS = mapOf(
    ("draft" to "submit_approval") to "pending_approval",
    ("pending_approval" to "legal_sign") to "legal_signed",
    ("pending_approval" to "delegate_authorized") to "pending_legal_sign",
    ("pending_approval" to "return_to_business") to "draft",
    ("pending_legal_sign" to "apply_seal") to "sealed",
    ("legal_signed" to "apply_seal") to "sealed",
    ("sealed" to "counterparty_sign") to "completed",
)

fun Router.agreementFlowArea(state: StubState) {
    val store = state.agreements

    // AgreementInviteRequest(guestPhone?, mode) → AgreementInviteResponse: the initiator's new
    // invitation (a token, a 6-digit code and the H5 link, 7 days) replaces the last one; after a
    // refusal it invites the guest again (the old invitation stays declined).
    post("/api/v1/agreements/{id}/invitations") { call ->
        val a = initiatorsOwn(store, call)
        if (a.status in FINISHED && a.status != "declined") throw HttpError(409, "invalid_status", "agreement is ${a.status}")
        val mode = call.string("mode") ?: "remote"
        if (mode !in listOf("remote", "in_person")) throw HttpError(400, "validation_error", "unknown mode")
        call.string("guestPhone")?.let { a.counterpartyPhone = it }
        val token = state.newId("inv_")
        val code = generateSequence { "%06d".format(random.nextInt(1_000_000)) }
            .first { c -> store.agreements.values.none { it.latestInvitation?.s("inviteCode") == c } }
        val now = state.now()
        val invitation = obj(
            "id" to state.newId("ai_"), "token" to token, "inviteCode" to code,
            "url" to "http://${call.header("Host")}/h5/agreements/$token", "mode" to mode,
            "expiresAt" to now.plus(INVITE_TTL).toString(),
        )
        a.latestInvitation = invitation
        if (a.space == "personal" && a.status in listOf("draft", "declined")) a.status = "invited"
        a.updatedAt = now
        invitation
    }

    // AgreementInvitationPreview by token or code; the first look marks the invitation viewed.
    get("/api/v1/agreement-invitations/{tokenOrCode}") { call ->
        val a = invited(store, call, state.now())
        val inv = a.latestInvitation!!
        if (inv.s("viewedAt") == null) a.latestInvitation = inv.with("viewedAt" to state.now().toString())
        obj(
            "invitationId" to inv.s("id"), "token" to inv.s("token"), "inviteCode" to inv.s("inviteCode"),
            "expiresAt" to inv.s("expiresAt"), "mode" to inv.s("mode"), "used" to (inv.s("usedAt") != null),
            "declined" to (inv.s("declinedAt") != null), "agreement" to a.toJson(),
        )
    }

    // GuestAgreementConfirmRequest → SignConfirmResponse: the counterparty confirms once; the
    // agreement completes when the initiator has confirmed already.
    post("/api/v1/agreement-invitations/{token}/confirm") { call ->
        val now = state.now()
        val a = invited(store, call, now)
        val inv = a.latestInvitation!!
        if (inv.s("usedAt") != null) throw HttpError(409, "already_used", "invitation already used")
        if (inv.s("declinedAt") != null || a.status in FINISHED) throw HttpError(409, "invalid_status", "agreement is ${a.status}")
        if (call.body["agreed"] != JsonPrimitive(true)) throw HttpError(400, "validation_error", "agreed must be true")
        requireListeningConfirmed(a)
        a.confirmations += obj(
            "actorRole" to "counterparty", "actorName" to call.required("name"),
            "confirmMethod" to if (inv.s("mode") == "in_person") "in_person_same_device" else "h5_otp",
            "signatureSha256" to call.string("signatureData")?.let(::sha256), "confirmedAt" to now.toString(),
        )
        a.latestInvitation = inv.with("usedAt" to now.toString())
        if (a.status == "initiator_confirmed") complete(a, state) else a.status = "guest_confirmed"
        a.updatedAt = now
        obj("status" to a.status, "evidence" to a.evidence)
    }

    // GuestDeclineRequest(reason) → GuestDeclineResponse; the request's default reason is left
    // off the wire. A remote refusal ends the agreement; a dispute in person sends it back to
    // negotiation.
    post("/api/v1/agreement-invitations/{token}/decline") { call ->
        val now = state.now()
        val a = invited(store, call, now)
        val inv = a.latestInvitation!!
        if (inv.s("usedAt") != null || inv.s("declinedAt") != null) throw HttpError(409, "already_used", "invitation already answered")
        if (a.status in FINISHED) throw HttpError(409, "invalid_status", "agreement is ${a.status}")
        a.latestInvitation = inv.with("declinedAt" to now.toString(), "declineReason" to (call.string("reason") ?: "不同意当前条款内容"))
        a.status = if (inv.s("mode") == "in_person") "draft" else "declined"
        a.updatedAt = now
        obj("status" to a.status)
    }

    // SignConfirmRequest(signatureData) → SignConfirmResponse: the initiator's handwritten
    // confirmation; the agreement completes when the counterparty has confirmed already.
    post("/api/v1/agreements/{id}/confirm") { call ->
        val a = initiatorsOwn(store, call)
        if (a.status in FINISHED || a.status == "initiator_confirmed") {
            throw HttpError(409, "invalid_status", "agreement is ${a.status}")
        }
        val signature = call.required("signatureData")
        requireListeningConfirmed(a)
        val now = state.now()
        a.confirmations += obj(
            "actorRole" to "initiator", "actorName" to (a.initiatorAlias ?: "发起方"), "confirmMethod" to "handwritten_signature",
            "signatureSha256" to sha256(signature), "confirmedAt" to now.toString(),
        )
        if (a.status == "guest_confirmed") complete(a, state) else a.status = "initiator_confirmed"
        a.updatedAt = now
        obj("status" to a.status, "evidence" to a.evidence)
    }

    // → UpdateClausesResponse: the initiator withdraws an agreement that isn't finished.
    post("/api/v1/agreements/{id}/withdraw") { call ->
        val a = initiatorsOwn(store, call)
        if (a.status == "completed") throw HttpError(409, "already_completed", "agreement is completed")
        if (a.status in FINISHED) throw HttpError(409, "invalid_status", "agreement is ${a.status}")
        a.status = "withdrawn"
        a.updatedAt = state.now()
        obj("agreement" to a.toJson())
    }

    get("/api/v1/agreements/{id}/evidence") { call ->
        evidenceOf(store.find(call.params.getValue("id"), call.account().phone), state)
    }

    // The read-only proof of a completed agreement: its evidence, the confirmations and the
    // listening chain with each participant's own confirmations (phones masked).
    get("/api/v1/agreements/{id}/proof") { call ->
        val phone = call.account().phone
        val a = store.find(call.params.getValue("id"), phone)
        val evidence = evidenceOf(a, state)
        obj(
            "kind" to "agreement_proof", "agreementId" to a.id, "title" to a.title, "status" to a.status,
            "evidence" to obj(
                "sha256" to evidence["sha256"], "canonicalVersion" to evidence["canonicalVersion"],
                "createdAt" to evidence["createdAt"],
            ),
            "confirmations" to a.confirmations, "listening" to a.listeningJson(phone)["listening"],
            "disclaimer" to "只读证明；确认人=参与者本人绑定手机号（脱敏）；OTP 不代表实名，法律效力未核验。",
        )
    }

    // EnterpriseAdvanceRequest(action) → EnterpriseAdvanceResponse: one step of the enterprise
    // workflow; an action the current status doesn't take is a 409.
    post("/api/v1/agreements/{id}/enterprise/advance") { call ->
        val a = store.find(call.params.getValue("id"), call.account().phone)
        if (a.space != "enterprise") throw HttpError(409, "not_enterprise", "not an enterprise-space agreement")
        val next = ENTERPRISE_STEPS[a.status to call.required("action")]
            ?: throw HttpError(409, "invalid_transition", "${call.string("action")} is not allowed in ${a.status}")
        if (next == "completed") complete(a, state) else a.status = next
        a.updatedAt = state.now()
        obj("agreement" to a.toJson(), "evidence" to a.evidence)
    }

    // EnterpriseLinkCreateRequest → EnterpriseLinkResponse: the initiator of a personal service,
    // lease or sale agreement asks a certified enterprise to stand as its counterparty; the
    // enterprise's admin answers it (EnterpriseArea.kt).
    post("/api/v1/enterprise/counterparty-links") { call ->
        val phone = call.account().phone
        val a = store.find(call.required("agreementId"), phone)
        if (a.initiatorPhone != phone) throw HttpError(403, "forbidden", "only the initiator links an enterprise")
        if (a.space != "personal" || a.docKind !in LINKABLE || a.status in FINISHED) {
            throw HttpError(422, "link_not_applicable", "只有未结束的个人服务/租赁/买卖协议可以关联对方企业")
        }
        val links = state.enterprises.links
        if (links.values.any { it.agreementId == a.id && it.status != "rejected" }) {
            throw HttpError(409, "link_exists", "the agreement has a link already")
        }
        val e = call.string("counterpartyEnterpriseId")?.let { state.enterprises.enterprises[it] }
            ?: state.enterprises.find(call.string("counterpartyUscc"), call.string("counterpartyName")).firstOrNull()
            ?: throw HttpError(404, "enterprise_not_found", "no such enterprise")
        if (!e.verified) throw HttpError(422, "enterprise_not_verified", "对方企业尚未通过认证，暂不能关联")
        val link = CounterpartyLink(state.newId("lnk_"), a.id, e.id, phone)
        links[link.id] = link
        obj("link" to link.toJson(a))
    }

    // EnterpriseLinkListResponse, newest first: the links of one agreement the caller may see, or
    // of every agreement the caller made.
    get("/api/v1/enterprise/counterparty-links") { call ->
        val phone = call.account().phone
        val ids = call.query["agreementId"]?.let { setOf(store.find(it, phone).id) }
            ?: store.agreements.values.filter { it.initiatorPhone == phone }.map { it.id }.toSet()
        val items = state.enterprises.links.values.reversed().filter { it.agreementId in ids }
        obj("items" to items.map { it.toJson(store.agreements[it.agreementId]) })
    }

    // ListeningPendingResponse: the unfinished agreements where the caller is a participant (with
    // their own records) and the completed ones they took part in.
    get("/api/v1/agreements/listening/pending") { call ->
        val phone = call.account().phone
        val mine = store.agreements.values.reversed().mapNotNull { a -> a.participantOf(phone)?.let { a to it } }
        val items = mine.filter { it.first.status !in FINISHED }.map { (a, me) ->
            val own = a.records.filter { it.subjectParticipantKey == me.participantKey }
            obj(
                "agreementId" to a.id, "title" to a.title, "status" to a.status, "space" to a.space,
                "docKind" to a.docKind, "createdAt" to a.createdAt.toString(), "updatedAt" to a.updatedAt.toString(),
                "viewerRole" to if (a.initiatorPhone == phone) "creator" else "participant",
                "myParticipant" to me.toJson(), "myPendingCount" to own.count { it.status != "confirmed" },
                "myConfirmedCount" to own.count { it.status == "confirmed" }, "myRecordCount" to own.size,
                "agreementPendingCount" to a.records.count { it.status != "confirmed" },
                "agreementRecordCount" to a.records.size, "allConfirmed" to a.records.all { it.status == "confirmed" },
                "pendingRecords" to own.filter { it.status != "confirmed" }.map {
                    obj(
                        "recordKey" to it.recordKey, "subjectName" to it.subjectName, "saidByName" to it.saidByName,
                        "source" to it.source, "rawText" to it.rawText, "status" to it.status,
                    )
                },
            )
        }
        val completed = mine.filter { it.first.status == "completed" }.map { (a, me) ->
            obj(
                "agreementId" to a.id, "title" to a.title, "status" to a.status, "space" to a.space,
                "docKind" to a.docKind, "completedAt" to a.updatedAt.toString(), "updatedAt" to a.updatedAt.toString(),
                "participantKey" to me.participantKey, "participantName" to me.name, "role" to me.role,
                "evidenceSha256" to evidenceOf(a, state)["sha256"], "proofReady" to true,
            )
        }
        obj(
            "viewer" to obj("phoneMasked" to maskPhone(phone), "phoneLast4" to phone.takeLast(4)),
            "count" to items.size, "items" to items, "completedCount" to completed.size, "completedItems" to completed,
            "note" to "只列出当前登录手机号本人参与的协议",
        )
    }

    // ListeningConfirmRequest(versionIndex, action, text, reason) → ListeningResponse: only the
    // participant a record is about, signed in with their own phone, confirms it, rewrites it
    // (a new version, confirmed) or rejects it, and only on its latest version.
    post("/api/v1/agreements/{id}/listening/records/{recordKey}/confirm") { call ->
        val phone = call.account().phone
        val a = store.find(call.params.getValue("id"), phone)
        if (a.status in FINISHED) throw HttpError(409, "invalid_status", "agreement is ${a.status}")
        val r = a.records.firstOrNull { it.recordKey == call.params["recordKey"] }
            ?: throw HttpError(404, "record_not_found", "no such record")
        val me = a.participantOf(phone)?.takeIf { it.participantKey == r.subjectParticipantKey }
            ?: throw HttpError(403, "not_record_subject", "only the participant the record is about confirms it")
        val latest = r.versions.maxOfOrNull { (it["versionIndex"] as? JsonPrimitive)?.intOrNull ?: 0 } ?: 0
        if (call.long("versionIndex") != latest.toLong()) throw HttpError(409, "version_conflict", "the record has changed")
        val action = call.string("action") ?: "confirm"
        val now = state.now()
        val index = when (action) {
            "confirm", "reject" -> latest
            "modify" -> (latest + 1).also {
                r.versions += obj(
                    "versionIndex" to it, "text" to call.required("text"), "savedByName" to me.name,
                    "createdAt" to now.toString(),
                )
            }
            else -> throw HttpError(400, "validation_error", "unknown action")
        }
        val reject = action == "reject"
        r.status = if (reject) "rejected" else "confirmed"
        r.confirmedByName = me.name.takeUnless { reject }
        r.confirmedAt = now.takeUnless { reject }
        r.confirmations += obj(
            "actorName" to me.name, "actorPhoneMasked" to maskPhone(phone), "action" to action, "versionIndex" to index,
            "rejectionReason" to call.string("reason").takeIf { reject }, "at" to now.toString(),
        )
        a.updatedAt = now
        a.listeningJson(phone)
    }

    // AiConcessionRequest → AiConcessionResponse by plain rules over the clause sent: a clause
    // touching statutory protection is refused; otherwise a schedule option, and a 5% price
    // option when there is an amount, written from the view party's side.
    post("/api/v1/ai/concessions") { call ->
        call.account()
        call.required("clauseTitle")
        val (clause, demand) = call.required("clauseText").split("\n补充诉求：", limit = 2)
            .let { it[0].trim() to it.getOrNull(1)?.trim() }
        val view = call.string("viewParty") ?: "initiator"
        val (me, other) = if (view == "counterparty") "对方" to "发起方" else "发起方" to "对方"
        val disclaimer = "（测试替身）按简单规则生成，仅供参考。"
        if ("法定" in clause) {
            val reason = "该条款涉及法定强制保护，平台不能生成免除或放弃方案，建议咨询执业律师。"
            return@post obj(
                "kind" to "concessions",
                "result" to obj("blocked" to true, "blockReason" to reason, "provider" to "stub", "disclaimer" to disclaimer),
            )
        }
        fun option(id: String, label: String, title: String, type: String, text: String, diff: String, material: Boolean) = obj(
            "optionId" to id, "label" to label, "title" to title, "typeCode" to type, "proposedText" to "$clause（$text）",
            "diffSummary" to diff, "viewParty" to view, "concessionParty" to me, "beneficiary" to other, "costBearer" to me,
            "counterpartyGets" to diff, "myRiskOrCost" to "由${me}承担调整带来的成本", "legalHint" to "调整后的条款需双方重新确认。",
            "whyMayClose" to demand?.let { "回应诉求：$it" }, "materialChange" to material,
            "riskLevel" to if (material) "strong_warn" else "normal",
        )
        val options = listOfNotNull(
            option("opt-schedule", "方案A", "分期履行", "schedule", "${me}同意分两期履行：签署后 7 日内完成一半，30 日内完成其余部分", "履行分为两期，金额不变", false),
            call.long("amountCents")?.takeIf { it > 0 }?.let { cents ->
                val off = cents / 20
                option("opt-price", "方案B", "让利 5%", "price", "${me}让利 ¥${yuan(off)}，总额调整为 ¥${yuan(cents - off)}", "总额减少 ¥${yuan(off)}", true)
            },
        )
        obj(
            "kind" to "concessions",
            "result" to obj(
                "blocked" to false, "fairnessTip" to "两个方案都不改变条款原意；选用后需双方重新确认。", "options" to options,
                "provider" to "stub", "fallback" to false, "disclaimer" to disclaimer,
            ),
        )
    }
}

/** The agreement of the path if the caller made it: 404 when they can't see it, 403 when it isn't theirs. */
private fun initiatorsOwn(store: AgreementStore, call: Call): StubAgreement {
    val phone = call.account().phone
    return store.find(call.params.getValue("id"), phone).also {
        if (it.initiatorPhone != phone) throw HttpError(403, "forbidden", "only the initiator may do this")
    }
}

/** The agreement whose latest invitation has the path's token or code: 404 when none, 410 when expired. */
private fun invited(store: AgreementStore, call: Call, now: Instant): StubAgreement {
    val key = call.params["tokenOrCode"] ?: call.params["token"]
    val a = store.agreements.values.firstOrNull { a -> a.latestInvitation?.let { it.s("token") == key || it.s("inviteCode") == key } == true }
        ?: throw HttpError(404, "invitation_not_found", "no such invitation")
    if (!now.isBefore(Instant.parse(a.latestInvitation!!.s("expiresAt")))) throw HttpError(410, "invitation_expired", "invitation expired")
    return a
}

/** Nothing completes while a participant's own words wait for their confirmation. */
private fun requireListeningConfirmed(a: StubAgreement) {
    if (a.records.any { it.status != "confirmed" }) {
        throw HttpError(409, "listening_unconfirmed", "participants have not confirmed all their records")
    }
}

/** Completes [a] with its evidence (the counterparty enterprise's confirmation uses it too, EnterpriseArea.kt). */
internal fun complete(a: StubAgreement, state: StubState) {
    a.status = "completed"
    evidenceOf(a, state)
}

/**
 * The AgreementEvidenceResponse of a completed agreement (409 evidence_not_ready before): the
 * canonical text of what was confirmed and its sha256, fixed the first time it is made.
 */
private fun evidenceOf(a: StubAgreement, state: StubState): JsonObject {
    if (a.status != "completed") throw HttpError(409, "evidence_not_ready", "agreement is not completed")
    a.evidence?.let { return it }
    val text = (
        listOf(
            "文书：${a.id}", "标题：${a.title}", "事由：${a.reason}", "金额：¥${yuan(a.amountCents)}", "日期：${a.occurredOn}",
            "方式：${a.method}", "发起人：${a.initiatorAlias ?: "发起方"}", "对方：${a.counterparty}",
        ) +
            a.clauses.map { c -> (c as? JsonObject).let { "条款：${it?.s("title")}：${it?.s("content")}" } } +
            a.records.map { "原话：${it.subjectName}：${it.rawText}（${it.status}）" } +
            a.confirmations.map { "确认：${it.s("actorRole")} ${it.s("actorName")} ${it.s("confirmMethod")} ${it.s("confirmedAt")}" }
        ).joinToString("\n")
    val sha = sha256(text)
    a.contentHash = sha
    return obj(
        "agreementId" to a.id, "sha256" to sha, "canonicalText" to text, "canonicalVersion" to "AG-CANON-v1",
        "createdAt" to state.now().toString(),
    ).also { a.evidence = it }
}

/** Cents as yuan: 12345 → "123.45". */
private fun yuan(cents: Long) = "%d.%02d".format(cents / 100, cents % 100)

private fun JsonObject.s(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

/** This object with [pairs] set (null values left out). */
private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + obj(*pairs))
