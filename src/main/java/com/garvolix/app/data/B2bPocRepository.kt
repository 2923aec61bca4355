/*
 * Wraps the B2B POC record endpoints of GarvoLixApi so that every call returns a Result instead of
 * throwing. Each public method cleans its optional text input, makes one API call and runs it
 * through mapErrors. mapErrors turns HTTP, network and other failures into an AppException with a
 * Chinese user message. On a 401 it also clears the SessionStore.
 */
package com.garvolix.app.data

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/**
 * B2B POC 确认记录的薄封装：调用接口，并把错误映射为本地化的 AppException。
 */
class B2bPocRepository(
    private val api: GarvoLixApi,
    private val session: SessionStore,
) {
    /**
     * Any scope other than exactly "inbox" is sent as "sent", including empty or mixed-case input.
     */
    suspend fun list(scope: String): Result<B2bPocListResponse> = mapErrors {
        api.listB2bPocRecords(if (scope == "inbox") "inbox" else "sent")
    }

    suspend fun get(id: String): Result<B2bPocRecordResponse> = mapErrors {
        api.getB2bPocRecord(id)
    }

    suspend fun create(
        counterpartyEnterpriseId: String,
        amountCents: Long? = null,
        servicePeriod: String? = null,
        serviceItems: List<String>? = null,
    ): Result<B2bPocRecordResponse> = mapErrors {
        // Items are trimmed and blank ones dropped, so [" a ", " "] becomes ["a"].
        val cleanItems = serviceItems?.map { it.trim() }?.filter { it.isNotBlank() }
        // A blank period or an empty cleaned list is sent as null rather than as an empty value.
        api.createB2bPocRecord(
            B2bPocCreateRequest(
                counterpartyEnterpriseId = counterpartyEnterpriseId,
                amountCents = amountCents,
                servicePeriod = servicePeriod?.trim()?.takeIf { it.isNotBlank() },
                serviceItems = cleanItems?.takeIf { it.isNotEmpty() },
            ),
        )
    }

    /** 接受邀请。 */
    suspend fun accept(id: String): Result<B2bPocRecordResponse> = mapErrors {
        api.acceptB2bPocRecord(id)
    }

    /** 本端确认；note 去首尾空白后为空则不提交。 */
    suspend fun confirm(
        id: String,
        acknowledge: Boolean,
        note: String? = null,
    ): Result<B2bPocRecordResponse> = mapErrors {
        api.confirmB2bPocRecord(
            id,
            B2bPocConfirmRequest(acknowledge = acknowledge, note = note?.trim()?.takeIf { it.isNotBlank() }),
        )
    }

    /** 拒绝；reason 去首尾空白后提交。 */
    suspend fun decline(id: String, reason: String): Result<B2bPocRecordResponse> = mapErrors {
        api.declineB2bPocRecord(id, B2bPocDeclineRequest(reason.trim()))
    }

    /**
     * The catch order matters: HTTP errors keep their status code, IOException becomes code 0, and
     * other exceptions become -1 with their message or class name.
     */
    private suspend fun <T> mapErrors(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: HttpException) {
        // 401 时清掉本地会话，清理失败不影响错误返回
        if (e.code() == 401) runCatching { session.clear() }
        Result.failure(e.toAppException())
    } catch (e: IOException) {
        Result.failure(AppException(0, "网络不可用：请检查网络后重试"))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that coroutine cancellation is not turned into a failure
        // Result; it must come before the Exception catch that would otherwise swallow it.
        throw e
    } catch (e: Exception) {
        Result.failure(AppException(-1, e.message ?: e.javaClass.simpleName))
    }

    private fun HttpException.toAppException(): AppException {
        // If reading or decoding the error body fails, body is null and the generic per-status
        // message is used.
        val raw = runCatching { response()?.errorBody()?.string() }.getOrNull()
        val body = raw?.let { runCatching { ApiClient.json.decodeFromString(ApiErrorBody.serializer(), it) }.getOrNull() }
        val err = body?.error
        // The message is picked first by HTTP status, then by the server's error string; statuses
        // not listed here show the raw code.
        val message = when (code()) {
            401 -> "登录已过期：请切换企业账号重新登录后重试"
            403 -> when (err) {
                "certification_required" -> "企业认证不可用：POC 仅限 dev/test 模拟认证企业，请切换已认证企业账号"
                "not_authorized_signer" -> "仅企业授权签署人本人可确认/拒绝；管理员、记录人、他方均不可代确认"
                "not_issuer" -> "仅企业管理员/授权签署人可发起 POC 确认记录"
                "poc_prod_forbidden" -> "当前环境不允许 POC（生产环境禁用；仅 dev/test 内部）"
                "not_counterparty" -> "仅对方企业（接受方）可接受该邀请"
                "cross_enterprise_forbidden" -> "跨企业无权限访问该 POC 记录"
                "forbidden_role" -> "当前角色无权限执行该操作"
                "tenant_forbidden" -> "当前账号未绑定企业成员（或成员非 active）；请切换企业账号"
                else -> "没有权限执行此操作（403）"
            }
            404 -> if (err == "poc_not_found") "POC 记录不存在或不可见" else "资源不存在或不可见"
            409 -> when (err) {
                "poc_terminal" -> "该 POC 记录已是终态（双方确认完成/已拒绝），不可再操作"
                "already_accepted" -> "该邀请已被接受，无需重复操作"
                "invitation_not_accepted" -> "对方企业尚未接受邀请，暂不能确认；请先由对方企业接受邀请"
                "already_confirmed" -> "本企业授权签署人已本人确认过，不可重复确认"
                else -> "状态冲突：请刷新后重试（409）"
            }
            // For an unknown 422 or 400 error, the server's own message is shown if present.
            422 -> when (err) {
                "template_not_found" -> "POC 模板不可用，请联系管理员"
                "same_enterprise" -> "不能邀请本企业自己，请选择对方企业"
                "counterparty_certification_required" -> "对方企业认证不可用，不能发起 POC 记录"
                "counterparty_enterprise_not_found" -> "对方企业不存在，请重新查询"
                else -> body?.message ?: "当前内容不支持这个操作（422）"
            }
            410 -> "邀请已过期"
            400 -> when (err) {
                "validation_error" -> "输入有误：金额/期限/服务项/理由格式不合法，请检查后重试"
                // A body with no error field gets the generic hint, while an unrecognised error
                // string prefers body.message.
                null -> "输入有误：请检查内容后重试"
                else -> body?.message ?: "输入有误：请检查内容后重试"
            }
            // With retryAfterSec = 30, the seconds are appended to the message; without it, a
            // plain "try later" suffix is used.
            429 -> "操作过于频繁" + (body?.retryAfterSec?.let { "，请 ${it} 秒后再试" } ?: "，请稍后再试")
            else -> "Server 错误（${code()}）"
        }
        // The HTTP status is kept as the AppException code, so callers can still tell 401 from
        // 403.
        return AppException(code(), message)
    }
}
