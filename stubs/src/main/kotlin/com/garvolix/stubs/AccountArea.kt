// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// legal documents, consent, account export and deletion, the profile aggregate and feedback.
package com.garvolix.stubs

import kotlinx.serialization.json.JsonNull

private class LegalDoc(val kind: String, val key: String, val title: String, var version: String, val text: String)

/** The three documents; "kind" is the name in LegalVersions and in the accepted-consent map. */
private val legalDocs = listOf(
    LegalDoc("terms", "terms", "用户协议", "2025-06-01", "（测试替身）本协议文本由本地替身服务提供，仅用于开发与测试。"),
    LegalDoc("privacy", "privacy", "隐私政策", "2025-06-01", "（测试替身）本隐私政策文本由本地替身服务提供，仅用于开发与测试。"),
    LegalDoc("ai", "aiNotice", "AI 服务说明", "2025-06-01", "（测试替身）本 AI 服务说明由本地替身服务提供，仅用于开发与测试。"),
)

private fun versions() = legalDocs.associate { it.kind to it.version }

fun Router.accountArea(state: StubState) {
    // LegalBundle: versions plus terms, privacy and aiNotice documents.
    get("/api/v1/legal") {
        mapOf("versions" to versions()) +
            legalDocs.associate { it.key to mapOf("title" to it.title, "version" to it.version, "text" to it.text) }
    }

    // The stub's own control, for tests: publishes a new version of one document ("terms", ...).
    post("/_stub/legal-version") { call ->
        val doc = legalDocs.firstOrNull { it.kind == call.required("kind") }
            ?: throw HttpError(404, "not_found", "no such document")
        doc.version = call.required("version")
        obj("versions" to versions())
    }

    // AccountConsentResponse: current versions and what this account accepted.
    get("/api/v1/account/consent") { call ->
        obj("versions" to versions(), "accepted" to consentsOf(call.account()))
    }

    // ConsentRequest(termsVersion, privacyVersion, aiVersion?) → ConsentResponse. A version
    // other than the current one is a 409: the app reloads the documents.
    post("/api/v1/account/consent") { call ->
        val account = call.account()
        val sent = mapOf(
            "terms" to call.required("termsVersion"),
            "privacy" to call.required("privacyVersion"),
            "ai" to call.string("aiVersion"),
        )
        val current = versions()
        if (sent.any { (kind, v) -> v != null && v != current[kind] }) {
            throw HttpError(409, "version_mismatch", "legal documents have changed")
        }
        val now = state.now()
        sent.forEach { (kind, v) -> if (v != null) account.consents[kind] = v to now }
        obj("ok" to true, "versions" to current)
    }

    // The account's data as one JSON document.
    get("/api/v1/account/export") { call ->
        val account = call.account()
        mapOf(
            "exportedAt" to state.now().toString(),
            "profile" to account.profileJson(),
            "consents" to consentsOf(account),
            "messages" to account.messages.map { it.toJson() },
            "feedback" to account.feedback,
        ) + state.exportParts.fold(emptyMap<String, Any?>()) { acc, part -> acc + part(account) }
    }

    // DeleteAccountRequest(confirmation = "DELETE") → DeleteAccountResponse; every session and
    // every other area's tie to the account end.
    post("/api/v1/account/delete") { call ->
        val account = call.account()
        if (call.required("confirmation") != "DELETE") {
            throw HttpError(400, "validation_error", "confirmation must be DELETE")
        }
        state.accounts.remove(account.phone)
        state.deleteParts.forEach { it(account) }
        state.sessions.values.removeIf { it.phone == account.phone }
        obj("deleted" to true)
    }

    // ProfileResponse: the profile with enterprise, member, unread and pending counts.
    get("/api/v1/profile") { call ->
        val account = call.account()
        mapOf(
            "profile" to account.profileJson(),
            "unreadMessages" to account.messages.count { !it.isRead },
            "formatPending" to 0,
            "noticePending" to 0,
            "aiPending" to 0,
        ) + state.profileParts.fold(emptyMap<String, Any?>()) { acc, part -> acc + part(account) }
    }

    // UpdateProfileRequest (only the fields sent) → UpdateProfileResponse.
    patch("/api/v1/profile") { call ->
        val account = call.account()
        call.body.forEach { (k, v) -> if (k in account.profile && v != JsonNull) account.profile[k] = v }
        obj("profile" to account.profileJson())
    }

    // FeedbackRequest → FeedbackResponse.
    post("/api/v1/feedback") { call ->
        val account = call.account()
        val feedback = obj(
            "id" to state.newId("fb_"),
            "status" to "received",
            "createdAt" to state.now().toString(),
            "category" to call.required("category"),
            "content" to call.required("content"),
            "contact" to call.string("contact"),
            "appVersion" to call.string("appVersion"),
            "platform" to call.string("platform"),
        )
        account.feedback += feedback
        obj("id" to feedback["id"], "status" to feedback["status"], "createdAt" to feedback["createdAt"])
    }
}

private fun consentsOf(account: Account) =
    account.consents.mapValues { (_, c) -> mapOf("version" to c.first, "acceptedAt" to c.second.toString()) }
