package com.garvolix.app.data

import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

import retrofit2.HttpException

/**
 * Feature repository. Maps failures to a typed [AppException] with Chinese copy
 * and clears the session on 401.
 */
class ReceiptRepository(
    internal val api: GarvoLixApi,
    private val session: SessionStore,
) {
    // ---- Auth ----
    suspend fun requestOtp(phone: String): Result<OtpRequestResponse> =
        runCatching { api.requestOtp(OtpRequest(phone, "login")) }.onFailure { if (it is CancellationException) throw it }

    suspend fun login(phone: String, code: String): Result<Session> = try {
        val resp = api.verifyOtp(OtpVerifyRequest(phone, "login", code))
        // A 2xx response without a token throws here. The generic catch below turns it into code
        // -1 with fixed copy.
        val access = resp.token ?: throw IllegalStateException(resp.error ?: "验证失败")
        val refresh = resp.refreshToken ?: throw IllegalStateException("服务端未返回 refreshToken")
        // Fall back to default lifetimes if the server omits or garbles the expiry timestamps.
        val accessExp = parseEpoch(resp.expiresAt) ?: (System.currentTimeMillis() + 15 * 60_000)
        // The 30L keeps the product in Long, because 30 × 86,400,000 = 2,592,000,000 overflows
        // Int.
        val refreshExp = parseEpoch(resp.refreshExpiresAt) ?: (System.currentTimeMillis() + 30L * 86_400_000)
        // The session is saved before success is returned. If saving throws, login fails with code
        // -1.
        session.save(phone, access, refresh, accessExp, refreshExp)
        Result.success(Session(phone, access, refresh, accessExp, refreshExp))
    } catch (e: HttpException) {
        Result.failure(
            AppException(
                e.code(),
                when (e.code()) {
                    // During login, 400 and 401 both mean a bad or expired code. Unlike mapErrors,
                    // this path never clears the session.
                    400, 401 -> "验证码不正确或已过期，请重新获取验证码"
                    429 -> "尝试过于频繁，请稍后再试"
                    else -> "登录失败（${e.code()}），请稍后重试"
                },
            ),
        )
    } catch (e: IOException) {
        // Code 0 marks network failures. Code -1 marks everything that is neither HTTP nor IO.
        Result.failure(AppException(0, "网络不可用，请检查网络后重试"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure (session-store, parsing) still settles as a domain error.
        Result.failure(AppException(-1, "登录失败，请重试"))
    }

    suspend fun isLoggedIn(): Boolean {
        val s = session.sessionFlow.firstOrNull() ?: return false
        // Expired refresh token → clear the session and require a fresh login.
        if (s.isRefreshExpired()) {
            // If clearing fails, the result is still false.
            runCatching { session.clear() }
            return false
        }
        return true
    }

    suspend fun logout() {
        // Server errors are ignored, so the local clear always runs.
        runCatching { api.logout() } // best-effort server revoke
        session.clear()
    }

    // ---- Legal governance ----
    suspend fun legal(): Result<LegalBundle> = mapErrors { api.legal() }

    suspend fun accountConsent(): Result<AccountConsentResponse> = mapErrors { api.accountConsent() }

    suspend fun acceptLegal(terms: String, privacy: String, ai: String): Result<ConsentResponse> =
        mapErrors { api.acceptLegal(ConsentRequest(terms, privacy, ai)) }

    // ---- User feedback ----
    suspend fun submitFeedback(
        category: String,
        content: String,
        contact: String?,
        appVersion: String?,
    ): Result<FeedbackResponse> = mapErrors {
        // A blank contact is sent as null, and the platform is always "android".
        api.submitFeedback(
            FeedbackRequest(
                category = category,
                content = content.trim(),
                contact = contact?.trim()?.takeIf { it.isNotBlank() },
                appVersion = appVersion,
                platform = "android",
            ),
        )
    }

    // ---- Account data export → JSON text for share/copy ----
    suspend fun exportAccountJson(): Result<String> = mapErrors {
        withContext(Dispatchers.IO) {
            // The server's export (GET /api/v1/account/export), pretty-printed.
            org.json.JSONObject(com.garvolix.app.data.exportAccountJson(this@ReceiptRepository)).toString(2)
        }
    }

    // ---- Delete account: server deletes, then clear local session ----
    suspend fun deleteAccount(): Result<Unit> = mapErrors {
        api.deleteAccount(DeleteAccountRequest("DELETE"))
        // The session is cleared only after the server delete returns. A failed delete leaves the
        // user logged in.
        session.clear()
    }

    // ---- Receipts ----
    suspend fun listReceipts(limit: Int = 20, offset: Int = 0, q: String? = null): Result<ReceiptPage> =
        mapErrors {
            // Blank/whitespace query → no filter (null), never a literal empty q param.
            val cleaned = q?.trim()?.takeIf { it.isNotBlank() }
            val dto = api.listReceipts(limit, offset, cleaned)
            ReceiptPage(items = dto.items, total = dto.total, limit = dto.limit, offset = dto.offset)
        }

    suspend fun createReceipt(
        reason: String,
        amountCents: Long,
        occurredOn: String,
        method: String,
        counterparty: String,
        idempotencyKey: String,
    ): Result<Receipt> =
        mapErrors {
            // The same idempotencyKey lets a retried create be matched on the server. Changed
            // content under a reused key comes back as 409 "idempotency_conflict".
            api.createReceipt(
                idempotencyKey,
                CreateReceiptRequest(reason, amountCents, occurredOn, method, counterparty),
            ).receipt
        }

    suspend fun getReceipt(id: String): Result<ReceiptDetail> = mapErrors { api.getReceipt(id) }

    // ---- AI assist (advisory suggestions; the user confirms) ----
    suspend fun aiDraft(text: String): Result<AiDraftResult> =
        mapErrors { api.aiDraft(AiDraftRequest(text)).result }

    suspend fun aiExplain(fields: AiAssistFields, text: String? = null): Result<AiExplainResult> =
        mapErrors { api.aiExplain(AiAssistRequest(fields, text)).result }

    suspend fun aiCheck(fields: AiAssistFields, text: String? = null): Result<AiCheckResult> =
        mapErrors { api.aiCheck(AiAssistRequest(fields, text)).result }

    // ---- Invitation ----
    suspend fun invite(
        id: String,
        guestPhone: String? = null,
        mode: String = "remote",
    ): Result<InvitationResponse> =
        mapErrors { api.createInvitation(id, InvitationRequest(guestPhone, mode)) }

    // ---- Invitation preview + in-person confirm ----
    suspend fun invitation(token: String): Result<InvitationPreview> =
        mapErrors { api.getInvitation(token) }

    suspend fun confirmInPerson(
        token: String,
        name: String,
        phone: String?,
    ): Result<InPersonConfirmResponse> =
        mapErrors {
            api.confirmInPerson(
                token,
                InPersonConfirmRequest(
                    name = name.trim(),
                    phone = phone?.trim()?.takeIf { it.isNotBlank() },
                    agreed = true,
                ),
            )
        }

    // ---- Initiator's own confirmation ----
    suspend fun confirmAsInitiator(id: String): Result<ConfirmResponse> =
        mapErrors { api.confirmAsInitiator(id) }

    // ---- Evidence ----
    suspend fun evidence(id: String): Result<EvidenceResponse> = mapErrors { api.getEvidence(id) }

    // PDF bytes, built on the IO dispatcher.
    suspend fun evidencePdf(id: String): Result<ByteArray> = mapErrors {
        // This passes the repository itself, not the coroutine scope.
        withContext(Dispatchers.IO) { com.garvolix.app.data.evidencePdf(this@ReceiptRepository, id) }
    }

    /** Server truth → typed domain failure with Chinese, human copy. */
    private suspend fun <T> mapErrors(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: HttpException) {
        // Any 401 drops the local session. runCatching keeps a failing clear from replacing the
        // mapped error.
        if (e.code() == 401) runCatching { session.clear() }
        Result.failure(e.toAppException())
    } catch (e: IOException) {
        Result.failure(AppException(0, "网络不可用：请检查网络后重试"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Non-HTTP, non-IO failures (e.g. bad server payload / serialization) settle as a
        // domain error with the detail surfaced instead of being rethrown.
        Result.failure(AppException(-1, e.message ?: e.javaClass.simpleName))
    }

    private fun HttpException.toAppException(): AppException {
        // The error body is read at most once. An unreadable or non-JSON body leaves body null,
        // and the generic copy per status is used.
        val raw = runCatching { response()?.errorBody()?.string() }.getOrNull()
        val body = raw?.let {
            runCatching { ApiClient.json.decodeFromString(ApiErrorBody.serializer(), it) }.getOrNull()
        }
        val msg = when (code()) {
            401 -> "登录已过期，请重新验证"
            403 -> "没有权限执行此操作"
            404 -> "资源不存在或不可见"
            409 -> when (body?.error) {
                "idempotency_conflict" -> "请求内容已变更，请重新提交"
                else -> "状态冲突，请刷新后重试"
            }
            // For 422 the server's own message is shown when present.
            422 -> body?.message ?: "当前内容不支持这个操作"
            400 -> when (body?.error) {
                "validation_error" -> "输入有误：请检查金额、日期或事由"
                else -> "请求不合法，请检查输入"
            }
            // With retryAfterSec = 30 this reads "操作过于频繁，请 30 秒后再试".
            429 -> "操作过于频繁" + (body?.retryAfterSec?.let { "，请 $it 秒后再试" } ?: "，请稍后再试")
            else -> "Server 错误（${code()}）"
        }
        return AppException(code(), msg)
    }

    companion object {
        /** cents → "¥123.45" */
        fun money(cents: Long): String {
            val sign = if (cents < 0) "-" else ""
            val a = kotlin.math.abs(cents)
            // 12345 → "¥123.45"; -5 → "-¥0.05".
            return "$sign¥${a / 100}.${(a % 100).toString().padStart(2, '0')}"
        }

        /** "12.34"(元) → cents, or null if invalid/too small/too large. Rejects sub-cent
         *  input (¥0.001) instead of truncating it to 0 — a zero-money receipt is invalid. */
        fun parseYuan(input: String): Long? {
            val v = input.trim().toDoubleOrNull() ?: return null
            // Accepts only amounts above zero and at most 50,000 yuan (5,000,000 cents).
            // Non-numeric input has already returned null.
            if (v <= 0 || v > 50_000) return null
            val cents = Math.round(v * 100)
            // The 1e-6 tolerance absorbs binary float error, so "0.29" (28.999999999999996 after ×
            // 100) still gives 29 cents. "0.001" rounds to 0 cents, is off by 0.1, and returns
            // null instead of 0.
            return if (kotlin.math.abs(v * 100 - cents) > 1e-6) null else cents
        }

        /** Epoch-ms → Beijing calendar date "YYYY-MM-DD", independent of the device zone. */
        fun formatDateEpoch(epochMs: Long): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply {
                // The zone is fixed, so a device in another zone still gets the Beijing date. A
                // new formatter is built per call because SimpleDateFormat is not thread-safe.
                timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            }.format(Date(epochMs))

        fun today(): String = formatDateEpoch(System.currentTimeMillis())

        /** Expiry is advisory: null/unparseable → defaults applied by [login]. */
        fun parseEpoch(iso: String?): Long? =
            if (iso.isNullOrBlank()) null else runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()

        /** SHA-256 of the UTF-8 text, lowercase hex. */
        fun sha256Hex(text: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            // "%02x" renders each byte, negatives included, as two hex digits, giving 64
            // characters.
            return digest.joinToString("") { "%02x".format(it) }
        }

        /**
         * Server ISO string → fixed Beijing-time label (UTC+8).
         * Blank/unparseable input yields "-".
         */
        fun formatDateTime(iso: String?): String =
            iso?.let { parseEpoch(it) }?.let { epochMs ->
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
                sdf.format(Date(epochMs))
            } ?: "-"
    }
}
