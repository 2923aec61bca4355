// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// health and sign-in. A plain stand-in: the SMS code is answered as devCode, tokens are random.
package com.garvolix.stubs

import java.security.SecureRandom
import java.time.Duration

private val random = SecureRandom()
private val PHONE = Regex("1\\d{10}")
private val CODE_TTL: Duration = Duration.ofMinutes(5)

fun Router.authArea(state: StubState) {
    get("/healthz") {
        obj(
            "status" to "ok",
            "service" to "garvolix-stub",
            "version" to "stub",
            "uptimeSec" to Duration.between(state.startedAt, state.now()).seconds,
        )
    }

    // OtpRequest(phone, purpose) → OtpRequestResponse; the code is answered as devCode.
    post("/api/v1/auth/otp/request") { call ->
        val phone = call.required("phone")
        val purpose = call.required("purpose")
        if (!PHONE.matches(phone)) throw HttpError(400, "validation_error", "phone must be 11 digits")
        val code = "%06d".format(random.nextInt(1_000_000))
        val expiresAt = state.now().plus(CODE_TTL)
        state.codes["$purpose:$phone"] = code to expiresAt
        obj("sent" to true, "expiresAt" to expiresAt.toString(), "devCode" to code)
    }

    // OtpVerifyRequest(phone, purpose, code) → OtpVerifyResponse with a new session's tokens.
    post("/api/v1/auth/otp/verify") { call ->
        val phone = call.required("phone")
        val key = call.required("purpose") + ":" + phone
        val (code, expiresAt) = state.codes[key]
            ?: throw HttpError(400, "invalid_code", "no code was requested for this phone")
        if (call.required("code") != code || !state.now().isBefore(expiresAt)) {
            throw HttpError(400, "invalid_code", "wrong or expired code")
        }
        state.codes.remove(key)
        state.account(phone)
        val t = state.issueTokens(phone)
        tokensJson(t) + ("verified" to toJson(true))
    }

    // RefreshRequest(refreshToken) → RefreshResponse; the old pair stops working.
    post("/api/v1/auth/refresh") { call ->
        val refresh = call.required("refreshToken")
        val old = state.sessions.values.firstOrNull { it.refresh == refresh }
            ?: throw HttpError(401, "invalid_refresh_token", "unknown refresh token")
        if (!state.now().isBefore(old.refreshExpiresAt)) {
            state.sessions.remove(old.sessionId)
            throw HttpError(401, "refresh_token_expired", "refresh token expired")
        }
        tokensJson(state.issueTokens(old.phone, old.sessionId))
    }

    // Ends the session of the access token sent.
    post("/api/v1/auth/logout") { call ->
        call.account()
        val token = call.header("Authorization")!!.removePrefix("Bearer ").trim()
        state.sessions.values.removeIf { it.access == token }
        obj("ok" to true)
    }

    // The stub's own control, for tests: the code pending for a phone, as its SMS would bring it.
    get("/_stub/otp-code") { call ->
        val phone = call.query["phone"]
        val code = state.codes.entries.lastOrNull { it.key.endsWith(":$phone") }?.value?.first
            ?: throw HttpError(404, "not_found", "no code pending for $phone")
        obj("code" to code)
    }

    // The stub's own control, for tests: lifetimes (seconds) of the tokens issued from now on;
    // a field left out goes back to its default.
    post("/_stub/token-lifetimes") { call ->
        state.accessTtlSec = call.long("accessSec") ?: StubState.DEFAULT_ACCESS_TTL_SEC
        state.refreshTtlSec = call.long("refreshSec") ?: StubState.DEFAULT_REFRESH_TTL_SEC
        obj("accessSec" to state.accessTtlSec, "refreshSec" to state.refreshTtlSec)
    }
}

private fun tokensJson(t: Tokens) = obj(
    "token" to t.access,
    "expiresAt" to t.accessExpiresAt.toString(),
    "refreshToken" to t.refresh,
    "refreshExpiresAt" to t.refreshExpiresAt.toString(),
    "sessionId" to t.sessionId,
)
