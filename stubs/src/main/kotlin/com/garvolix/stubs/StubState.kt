// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// the in-memory state shared by the areas — accounts, sign-in codes, tokens and messages.
package com.garvolix.stubs

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A message in an account's inbox (the app's Message). */
class StubMessage(
    val id: String,
    val kind: String,
    val title: String,
    val summary: String,
    val body: String?,
    val targetType: String?,
    val targetId: String?,
    val space: String,
    val createdAt: Instant,
) {
    var isRead = false

    fun toJson() = obj(
        "id" to id, "space" to space, "kind" to kind, "title" to title, "summary" to summary,
        "body" to body, "targetType" to targetType, "targetId" to targetId, "isRead" to isRead,
        "createdAt" to createdAt.toString(),
    )
}

/** One user, found by phone: profile settings, accepted legal versions, inbox and feedback. */
class Account(val phone: String) {
    /** The settable UserProfile fields (UpdateProfileRequest's names); phone and maskedPhone are derived. */
    val profile = linkedMapOf<String, JsonElement>(
        "alias" to toJson(""),
        "realName" to toJson(""),
        "identityLevel" to toJson("basic"),
        "activeSpace" to toJson("personal"),
        "activeEnterpriseRole" to toJson("business"),
        "fontScale" to toJson("NORMAL"),
        "themeMode" to toJson("AUTO"),
        "ttsEnabled" to toJson(false),
        "discloseRealName" to toJson(false),
    )

    /** Accepted legal documents: kind ("terms", "privacy", "ai") → version and when. */
    val consents = linkedMapOf<String, Pair<String, Instant>>()
    val messages = mutableListOf<StubMessage>()
    val feedback = mutableListOf<JsonObject>()

    fun profileJson() = JsonObject(
        mapOf("phone" to toJson(phone), "maskedPhone" to toJson(maskedPhone())) + profile,
    )

    private fun maskedPhone() =
        if (phone.length >= 7) phone.take(3) + "*".repeat(phone.length - 7) + phone.takeLast(4) else phone
}

/** A sign-in session: one access and one refresh token at a time. */
class Tokens(
    val sessionId: String,
    val phone: String,
    val access: String,
    val accessExpiresAt: Instant,
    val refresh: String,
    val refreshExpiresAt: Instant,
)

class StubState {
    /** Lifetimes of the tokens issued from now on; tests shorten them through POST /_stub/token-lifetimes. */
    @Volatile var accessTtlSec: Long = DEFAULT_ACCESS_TTL_SEC
    @Volatile var refreshTtlSec: Long = DEFAULT_REFRESH_TTL_SEC

    val startedAt: Instant = Instant.now()
    val accounts = linkedMapOf<String, Account>()

    /** Pending sign-in codes: "purpose:phone" → code and expiry. */
    val codes = mutableMapOf<String, Pair<String, Instant>>()
    val sessions = mutableMapOf<String, Tokens>()

    /** Every agreement (AgreementStore.kt), shared by the agreement areas. */
    val agreements = AgreementStore()

    /** Every enterprise and counterparty link (EnterpriseStore.kt), shared by the enterprise areas. */
    val enterprises = EnterpriseStore()

    /** Orders, payments, invoices and promoters (BillingArea.kt), shared by the commercial areas. */
    val commerce = CommerceStore()

    /** Other areas add their parts of the profile aggregate (enterprise, member, pending counts) here. */
    val profileParts = mutableListOf<(Account) -> Map<String, Any?>>()

    /** Other areas add their data to the account export here. */
    val exportParts = mutableListOf<(Account) -> Map<String, Any?>>()

    /** Other areas end a deleted account's ties to their data here. */
    val deleteParts = mutableListOf<(Account) -> Unit>()

    fun now(): Instant = Instant.now()

    fun newId(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(16)

    /** Opens a session for [phone] (or rotates [sessionId]'s tokens) with the current lifetimes. */
    fun issueTokens(phone: String, sessionId: String = newId("s_")): Tokens {
        val now = now()
        return Tokens(
            sessionId, phone,
            newId("at_"), now.plusSeconds(accessTtlSec),
            newId("rt_"), now.plusSeconds(refreshTtlSec),
        ).also { sessions[sessionId] = it }
    }

    /** The account behind "Bearer <access token>"; 401 when the token is missing, unknown or expired. */
    fun accountFor(authorization: String?): Account {
        val token = authorization?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw HttpError(401, "unauthorized", "missing access token")
        val tokens = sessions.values.firstOrNull { it.access == token }
            ?: throw HttpError(401, "invalid_token", "unknown access token")
        if (!now().isBefore(tokens.accessExpiresAt)) throw HttpError(401, "token_expired", "access token expired")
        return accounts[tokens.phone] ?: throw HttpError(401, "invalid_token", "account deleted")
    }

    /** The account of [phone], made on first use with a welcome message in its inbox. */
    fun account(phone: String): Account = accounts.getOrPut(phone) {
        Account(phone).also {
            it.messages += StubMessage(
                newId("msg_"), "system", "欢迎使用", "账号已开通，可以开始起草协议或收据。",
                null, null, null, "personal", now(),
            )
        }
    }

    /** Puts a message in [phone]'s inbox; areas call this for the events they create. */
    fun postMessage(
        phone: String,
        kind: String,
        title: String,
        summary: String,
        body: String? = null,
        targetType: String? = null,
        targetId: String? = null,
        space: String = "personal",
    ): StubMessage =
        StubMessage(newId("msg_"), kind, title, summary, body, targetType, targetId, space, now())
            .also { account(phone).messages += it }

    companion object {
        const val DEFAULT_ACCESS_TTL_SEC = 15 * 60L
        const val DEFAULT_REFRESH_TTL_SEC = 30 * 86_400L
    }
}
