package com.garvolix.app.data

import java.io.IOException
import retrofit2.HttpException

/**
 * Owns the HTTP calls to the backend.
 *
 * Error mapping is centralised: any [HttpException] is turned into a
 * concrete [AppException] with a user-facing message; a 401 drops the
 * saved session.
 */
class AgreementRepository(
    private val api: GarvoLixApi,
    private val session: SessionStore,
) {
    /**
     * Uploads a recorded audio blob (base64) + its format extension for
     * transcription.
     */
    suspend fun transcribeAudio(
        audioBase64: String,
        format: String = "m4a",
    ): Result<TranscribeResponse> = mapErrors {
        api.transcribe(
            TranscribeRequest(
                audioBase64,
                format,
            )
        )
    }

    /**
     * HttpException is caught before the generic Exception branch. Network failures map to code 0
     * and any other failure to -1, so callers can tell them apart from HTTP statuses.
     */
    private suspend fun <T> mapErrors(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: HttpException) {
            if (e.code() == 401) {
                // Clearing is wrapped so that a failure while dropping the session cannot replace
                // the mapped 401 error returned below.
                runCatching { session.clear() }
            }
            Result.failure(toAppException(e))
        } catch (e: IOException) {
            Result.failure(AppException(0, "网络不可用：请检查网络后重试"))
        } catch (e: Exception) {
            Result.failure(AppException(-1, e.message ?: e.javaClass.simpleName))
        }
    }

    /**
     * Maps an [HttpException] to an [AppException] carrying a sub-status-aware,
     * user-facing message parsed from the error body where available.
     */
    private fun toAppException(e: HttpException): AppException {
        // A missing, unreadable or non-JSON error body gives null here instead of throwing. Each
        // status then falls back to its generic message.
        val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        val parsed = body?.let {
            runCatching { ApiClient.json.decodeFromString(ApiErrorBody.serializer(), it) }.getOrNull()
        }
        val message = when (e.code()) {
            400 -> when (parsed?.error) {
                "invalid_material_kind" -> "材料类型不合法：请选择营业执照/法人证件/授权书/声明/其他"
                "file_required" -> "请选择要上传的材料文件"
                "validation_error" -> "输入有误：请检查内容"
                else -> "请求不合法，请检查输入"
            }
            401 -> "登录已过期，请重新验证"
            403 -> when (parsed?.error) {
                "forbidden_role" -> "仅企业管理员可上传/删除认证材料、提交申诉"
                "cross_enterprise_forbidden" -> "跨企业无权访问该认证材料"
                "tenant_forbidden" -> "当前账号未绑定可用企业成员"
                "material_review_prod_forbidden" -> "当前环境未开启人工审核材料（生产禁用；仅 dev/test）"
                else -> "没有权限执行此操作"
            }
            404 -> when (parsed?.error) {
                "material_not_found" -> "材料不存在或已删除"
                else -> "资源不存在或不可见"
            }
            409 -> when (parsed?.error) {
                "already_used" -> "邀请链接已被使用"
                "evidence_not_ready" -> "服务端证明尚未生成（需 completed+evidence）"
                "appeal_not_allowed" -> "当前认证状态不可申诉：仅人工审核驳回后可提交申诉"
                "appeal_exists" -> "已有待复核的申诉，请等待审核结果（勿重复提交）"
                "material_invalid" -> "材料无效（不存在/不属于本企业/已删除），请刷新后重试"
                "listening_unconfirmed" ->
                    "还有原话/复述未经参与者本人 OTP 确认，服务端不能完成；请先完成“参与者本人确认”。"
                "already_completed" -> "该协议已完成，无法修改"
                else -> "状态冲突，请刷新后重试"
            }
            410 -> when (parsed?.error) {
                "material_content_unavailable" -> "材料内容不可用（可能已被平台清理）"
                else -> "邀请已过期"
            }
            413 -> "材料超过大小上限（默认 5MB），请压缩后重试"
            415 -> "不支持的材料类型：仅支持 PDF/PNG/JPEG（按文件内容判定）"
            // Only 422 shows the server's own message when the error code is not one it
            // recognises.
            422 -> when (parsed?.error) {
                "material_invalid" ->
                    "材料无效（不存在/不属于本企业/已删除），请刷新后重试"
                else -> parsed?.message ?: "当前内容不支持这个操作"
            }
            // If retryAfterSec is 30, the message is "操作过于频繁，请 30 秒后再试". Without it, the message
            // asks the user to retry later.
            429 -> "操作过于频繁" + (parsed?.retryAfterSec?.let { "，请 $it 秒后再试" } ?: "，请稍后再试")
            else -> "Server 错误（${e.code()}）"
        }
        // The HTTP status is kept as the code, so 401 and 409 reach callers unchanged.
        return AppException(e.code(), message)
    }
}
