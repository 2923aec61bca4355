// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// the enterprise itself — certification with a mock review, members, signing authorizations,
// lookup, counterparty-link confirmation and the enterprise part of the profile aggregate.
package com.garvolix.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun Router.enterpriseArea(state: StubState) {
    val store = state.enterprises

    // The bound enterprise (EnterpriseEntity) and the member acting in it (EnterpriseMemberInfo):
    // the role is the one chosen in the enterprise space, else the member's own.
    state.profileParts += { account ->
        store.activeOf(account.phone)?.let { e ->
            val m = e.member(account.phone)!!
            val chosen = (account.profile["activeEnterpriseRole"] as? JsonPrimitive)?.contentOrNull
                .takeIf { (account.profile["activeSpace"] as? JsonPrimitive)?.contentOrNull == "enterprise" }
            mapOf(
                "enterprise" to obj("id" to e.id, "companyName" to e.companyName, "verified" to e.verified),
                "enterpriseMember" to obj("enterpriseId" to e.id, "role" to (chosen ?: m.role), "name" to m.name),
            )
        } ?: emptyMap()
    }

    fun meJson(phone: String) = store.membershipOf(phone)?.let { e ->
        obj(
            "enterprise" to e.stateJson(phone),
            "members" to e.members.filter { it.status != "removed" }.map { it.toJson() },
            "authorizations" to e.authorizations.map { it.toJson() },
            "seals" to e.seals,
            "counterpartyLinks" to store.links.values.filter { it.counterpartyEnterpriseId == e.id }
                .map { it.toJson(state.agreements.agreements[it.agreementId]) },
        )
    } ?: obj()

    // EnterpriseMeResponse; an account in no enterprise gets the empty one (the certification form).
    get("/api/v1/enterprise/me") { call -> meJson(call.account().phone) }

    // EnterpriseCertSubmitRequest → EnterpriseCertificationResponse. The first submission creates
    // the enterprise with the caller as its admin; later ones are the admin's, and the material ids
    // sent with one must be active materials of the enterprise (EnterpriseReviewArea.kt).
    post("/api/v1/enterprise/certifications/submit") { call ->
        val phone = call.account().phone
        val name = call.required("companyName").trim()
        val uscc = call.required("uscc").trim()
        val materials = (call.body["materialIds"] as? JsonArray).orEmpty().map { id ->
            store.membershipOf(phone)?.materials?.firstOrNull { it.id == (id as? JsonPrimitive)?.contentOrNull && it.status == "active" }
                ?: throw HttpError(422, "material_invalid", "not an active material of this enterprise")
        }
        val e = store.membershipOf(phone)?.also { store.requireRole(phone, "not_admin", "admin") }
            ?: StubEnterprise(state.newId("ent_"), name, uscc, phone).also {
                it.members += EnterpriseMember(state.newId("mem_"), phone, "", "admin")
                    .apply { status = "active"; acceptedAt = state.now() }
                store.enterprises[it.id] = it
            }
        e.companyName = name
        e.uscc = uscc
        e.certState = "pending"
        e.submittedAt = state.now()
        e.rejectReason = null
        obj("certification" to e.certificationJson(), "materials" to materials.map { it.snapshotJson() })
    }

    // EnterpriseMockReviewRequest(approve, reason) → EnterpriseCertificationResponse; only a
    // submitted certification is reviewed. The result reaches the admin as a message.
    post("/api/v1/enterprise/certifications/mock-review") { call ->
        val phone = call.account().phone
        val e = store.requireRole(phone, "not_admin", "admin")
        if (e.certState != "pending") throw HttpError(409, "not_submitted", "no certification awaiting review")
        val approve = (call.body["approve"] as? JsonPrimitive)?.contentOrNull == "true"
        e.certState = if (approve) "verified" else "rejected"
        e.certMock = approve
        e.reviewedAt = state.now()
        e.rejectReason = if (approve) null else call.string("reason") ?: "模拟审核驳回"
        state.postMessage(
            e.ownerPhone, "enterprise_certification", "企业认证结果：" + if (approve) "模拟审核通过" else "已驳回",
            e.companyName, space = "enterprise",
        )
        obj("certification" to e.certificationJson())
    }

    fun memberOf(call: Call, admin: Boolean): Pair<StubEnterprise, EnterpriseMember> {
        val phone = call.account().phone
        val e = if (admin) store.requireRole(phone, "not_admin", "admin") else store.membershipOf(phone)
            ?: throw HttpError(403, "tenant_forbidden", "no enterprise membership")
        val m = e.members.firstOrNull { it.id == call.params["id"] && it.status != "removed" }
            ?: throw HttpError(404, "member_not_found", "no such member")
        return e to m
    }

    // EnterpriseMemberInviteRequest → EnterpriseMemberResponse; the invited phone accepts it.
    post("/api/v1/enterprise/members/invite") { call ->
        val e = store.requireRole(call.account().phone, "not_admin", "admin")
        val phone = call.required("phone")
        if (store.membershipOf(phone) != null) throw HttpError(409, "already_member", "phone is already in an enterprise")
        val m = EnterpriseMember(state.newId("mem_"), phone, call.string("name").orEmpty(), call.required("role"))
        e.members += m
        state.postMessage(phone, "enterprise_member", "企业认证与成员：${e.companyName} 邀请你加入", "请在「认证企业」页接受邀请。", space = "enterprise")
        obj("member" to m.toJson())
    }

    // Only the invited phone itself accepts.
    post("/api/v1/enterprise/members/{id}/accept") { call ->
        val (_, m) = memberOf(call, admin = false)
        if (m.phone != call.account().phone) throw HttpError(403, "not_invitee", "only the invited phone accepts")
        if (m.status != "pending") throw HttpError(409, "not_pending", "invitation already answered")
        m.status = "active"
        m.acceptedAt = state.now()
        obj("member" to m.toJson())
    }

    // EnterpriseMemberPatchRequest: the fields sent (role, status, extraRoles).
    patch("/api/v1/enterprise/members/{id}") { call ->
        val (_, m) = memberOf(call, admin = true)
        call.string("role")?.let { m.role = it }
        call.string("status")?.let { m.status = it }
        (call.body["extraRoles"] as? JsonArray)?.let { roles -> m.extraRoles = roles.map { (it as JsonPrimitive).content } }
        obj("ok" to true)
    }

    // Removal ends the membership and the member's authorizations at once.
    delete("/api/v1/enterprise/members/{id}") { call ->
        val (e, m) = memberOf(call, admin = true)
        m.status = "removed"
        e.authorizations.filter { it.memberPhone == m.phone }.forEach { it.status = "revoked" }
        obj("ok" to true)
    }

    // EnterpriseAuthorizationCreateRequest → EnterpriseAuthorizationResponse, for an active member.
    post("/api/v1/enterprise/authorizations") { call ->
        val e = store.requireRole(call.account().phone, "not_admin", "admin")
        val phone = call.required("memberPhone")
        if (e.member(phone) == null) throw HttpError(422, "member_not_found", "该手机号不是本企业在职成员")
        val kinds = (call.body["docKinds"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
        if (kinds.isEmpty()) throw HttpError(400, "validation_error", "docKinds is required")
        val a = EnterpriseAuthorization(state.newId("auth_"), phone, kinds, call.long("amountMaxCents") ?: 0L, state.now(), call.string("validTo"))
        e.authorizations += a
        state.postMessage(phone, "enterprise_authorization", "企业认证与成员：签署授权待你接受", e.companyName, space = "enterprise")
        obj("authorization" to a.toJson())
    }

    fun authorizationOf(call: Call): Pair<StubEnterprise, EnterpriseAuthorization> {
        val e = store.require(call.account().phone)
        return e to (e.authorizations.firstOrNull { it.id == call.params["id"] }
            ?: throw HttpError(404, "authorization_not_found", "no such authorization"))
    }

    // The authorized member accepts in person; only an active one.
    post("/api/v1/enterprise/authorizations/{id}/accept") { call ->
        val (_, a) = authorizationOf(call)
        if (a.memberPhone != call.account().phone) throw HttpError(403, "not_authorized_member", "only the authorized member accepts")
        if (a.status != "active" || a.acceptedAt != null) throw HttpError(409, "not_acceptable", "authorization is not awaiting acceptance")
        a.acceptedAt = state.now()
        obj("authorization" to a.toJson(), "accepted" to true)
    }

    post("/api/v1/enterprise/authorizations/{id}/revoke") { call ->
        store.requireRole(call.account().phone, "not_admin", "admin")
        authorizationOf(call).second.status = "revoked"
        obj("ok" to true)
    }

    // EnterpriseLookupResponse: by exact credit code or by a part of the name.
    get("/api/v1/enterprise/lookup") { call ->
        call.account()
        obj("items" to store.find(call.query["uscc"], call.query["name"]).map { it.lookupJson() })
    }

    fun linkOf(call: Call): Pair<StubEnterprise, CounterpartyLink> {
        val e = store.requireRole(call.account().phone, "not_admin", "admin")
        val link = store.links[call.params["id"]]?.takeIf { it.counterpartyEnterpriseId == e.id }
            ?: throw HttpError(404, "link_not_found", "no such link")
        if (link.status != "pending") throw HttpError(409, "link_not_pending", "link already answered")
        return e to link
    }

    // The counterparty enterprise's admin confirms the link and names its authorized signer.
    post("/api/v1/enterprise/counterparty-links/{id}/confirm") { call ->
        val (e, link) = linkOf(call)
        val signer = call.required("signerMemberPhone")
        if (e.member(signer) == null) throw HttpError(422, "signer_not_member", "签署人不是本企业在职成员")
        link.status = "confirmed"
        link.signerPhone = signer
        link.confirmedAt = state.now()
        val agreement = state.agreements.agreements[link.agreementId]
        state.postMessage(
            link.requesterPhone, "agreement", "企业已确认关联：${e.companyName}", "等待企业授权签署人确认",
            targetType = "agreement", targetId = link.agreementId,
        )
        obj("link" to link.toJson(agreement))
    }

    post("/api/v1/enterprise/counterparty-links/{id}/reject") { call ->
        val (e, link) = linkOf(call)
        link.status = "rejected"
        link.rejectReason = call.string("reason") ?: "企业拒绝关联"
        state.postMessage(
            link.requesterPhone, "agreement", "企业拒绝关联：${e.companyName}", link.rejectReason!!,
            targetType = "agreement", targetId = link.agreementId,
        )
        obj("link" to link.toJson(state.agreements.agreements[link.agreementId]))
    }

    // The signer named on the agreement's confirmed link, while still an admin or authorized
    // signer, confirms for the enterprise; the agreement then waits for (or, if given already,
    // completes with) the initiator's confirmation.
    post("/api/v1/agreements/{id}/counterparty-confirm") { call ->
        val phone = call.account().phone
        val link = store.links.values.lastOrNull { it.agreementId == call.params["id"] && it.status == "confirmed" }
            ?: throw HttpError(404, "link_not_found", "no confirmed enterprise link")
        val e = store.activeOf(phone)
        if (link.signerPhone != phone || e == null || e.id != link.counterpartyEnterpriseId ||
            e.rolesOf(phone).none { it == "admin" || it == "authorized_signer" }
        ) {
            throw HttpError(403, "not_authorized_signer", "only the named authorized signer confirms")
        }
        val a = state.agreements.agreements.getValue(link.agreementId)
        if (a.status in listOf("completed", "withdrawn", "declined")) throw HttpError(409, "invalid_status", "agreement is ${a.status}")
        if (a.confirmations.any { it["actorRole"] == toJson("counterparty_enterprise") }) {
            throw HttpError(409, "already_confirmed", "the enterprise has confirmed already")
        }
        val now = state.now()
        a.confirmations += obj(
            "actorRole" to "counterparty_enterprise", "actorName" to store.enterprises[link.counterpartyEnterpriseId]?.companyName,
            "confirmMethod" to "enterprise_signer", "confirmedAt" to now.toString(),
        )
        if (a.status == "initiator_confirmed") complete(a, state) else a.status = "guest_confirmed"
        a.updatedAt = now
        state.postMessage(
            a.initiatorPhone, "agreement", "企业授权签署人已确认", "等待您个人确认",
            targetType = "agreement", targetId = a.id,
        )
        obj("status" to a.status, "evidence" to a.evidence)
    }
}
