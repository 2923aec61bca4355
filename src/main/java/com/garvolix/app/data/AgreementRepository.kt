/*
 * Wraps backend calls in suspend functions that return Result instead of throwing. The calls cover
 * agreements, invites, guest confirmation, profile, messages, enterprise certification, members,
 * authorizations, counterparty links, seals, requests, notices, format documents, AI sign-offs and
 * listening records. Some public methods first normalise their arguments, trimming text and
 * turning blank optional strings into null or a default. Each one then hands its API call to
 * mapErrors, which turns HttpException, IOException and other exceptions into AppException
 * failures but lets coroutine cancellation through. A 401 from any call clears the shared
 * SessionStore. PDF, material-bytes and proof loads switch to Dispatchers.IO and call same-package
 * top-level functions, passing them the repository.
 */
package com.garvolix.app.data

import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Owns the HTTP calls to the backend.
 *
 * Error mapping is centralised: any [HttpException] is turned into a
 * concrete [AppException] with a user-facing message; a 401 drops the
 * saved session. Every api call goes through mapErrors, so each method hands callers a Result.
 */
class AgreementRepository(
    internal val api: GarvoLixApi,
    private val session: SessionStore,
) {
    /** Lists agreements; a blank [q] is sent as no search filter. */
    suspend fun listAgreements(
        space: String = "all",
        status: String? = null,
        q: String? = null,
        limit: Int = 20,
        offset: Int = 0,
    ): Result<AgreementList> =
        mapErrors {
            // Whitespace is trimmed and an empty result becomes null, so no empty filter is sent;
            // for example "  lease " is sent as "lease" and "   " is sent as null.
            val trimmedQ = q?.trim()?.takeIf { it.isNotBlank() }
            api.listAgreements(space = space, status = status, q = trimmedQ, limit = limit, offset = offset)
        }

    /** Creates an agreement, sending a fresh random key with each call. */
    suspend fun createAgreement(request: CreateAgreementRequest): Result<CreateAgreementResponse> =
        mapErrors {
            // The key is generated inside the mapErrors block, so every call to createAgreement
            // sends a different key, even when two calls carry an identical request.
            val key = UUID.randomUUID().toString()
            api.createAgreement(idempotencyKey = key, body = request)
        }

    /**
     * The id is forwarded unchanged; any failure comes back as an AppException through mapErrors.
     */
    suspend fun getAgreement(id: String): Result<AgreementDetail> =
        mapErrors { api.getAgreement(id) }

    /**
     * Replaces an agreement's clauses, optionally sending a concession record
     * in the same request.
     */
    suspend fun updateClauses(
        id: String,
        clauses: List<AiClause>,
        concessionRecord: kotlinx.serialization.json.JsonObject? = null,
    ): Result<UpdateClausesResponse> =
        mapErrors { api.updateClauses(id, UpdateClausesRequest(clauses = clauses, concessionRecord = concessionRecord)) }

    /**
     * Creates an invite for an agreement through `GarvoLixApi.createAgreementInvite`;
     * a blank [guestPhone] is sent as none.
     */
    suspend fun createInvite(
        id: String,
        guestPhone: String? = null,
        mode: String = "remote",
    ): Result<AgreementInviteResponse> =
        mapErrors {
            // This uses the same blank-to-null rule as the search query, so an empty phone field
            // is sent as no guest phone rather than as an empty string.
            val phone = guestPhone?.trim()?.takeIf { it.isNotBlank() }
            api.createAgreementInvite(id, AgreementInviteRequest(guestPhone = phone, mode = mode))
        }

    // Suspending calls that withdraw, confirm, advance and fetch agreements and their evidence,
    // each wrapped in error mapping.
    suspend fun withdraw(id: String): Result<UpdateClausesResponse> = mapErrors {
        // Withdrawing returns the same response type that a clause update returns.
        api.withdrawAgreement(id)
    }

    suspend fun confirm(
        id: String,
        signatureData: String? = null,
    ): Result<SignConfirmResponse> = mapErrors {
        // A null signatureData is placed into SignConfirmRequest as is.
        api.confirmAgreement(id, SignConfirmRequest(signatureData))
    }

    suspend fun enterpriseAdvance(
        id: String,
        action: String,
        signatureData: String? = null,
        note: String? = null,
        approvalRef: String? = null,
    ): Result<EnterpriseAdvanceResponse> = mapErrors {
        // EnterpriseAdvanceRequest is built by position as action, approvalRef, signatureData,
        // note, an order that differs from this method's parameters; keep both in step if either
        // signature changes.
        api.enterpriseAdvance(
            id,
            EnterpriseAdvanceRequest(
                action,
                approvalRef,
                signatureData,
                note,
            ),
        )
    }

    /**
     * This returns the parsed evidence response; evidencePdf below fetches the PDF bytes.
     */
    suspend fun evidence(id: String): Result<AgreementEvidenceResponse> = mapErrors {
        api.getAgreementEvidence(id)
    }

    // The PDF download runs on the IO dispatcher.
    suspend fun evidencePdf(id: String): Result<ByteArray> = mapErrors {
        // withContext runs inside mapErrors, so exceptions from the blocking download are still
        // mapped, and cancellation is still rethrown to the caller.
        withContext(Dispatchers.IO) {
            // The fully qualified name points the call at the package-level evidencePdf, not at
            // this member of the same name, and passes the repository along.
            com.garvolix.app.data.evidencePdf(this@AgreementRepository, id)
        }
    }

    // ========== 分享邀请（预览 + 访客确认 + 拒绝） ==========

    /**
     * 受邀人凭邀请 token 拉取协议预览。
     */
    suspend fun invitationPreview(tokenOrCode: String): Result<AgreementInvitationPreview> = mapErrors {
        // The token or code is forwarded untouched, with no trimming.
        api.getAgreementInvitationPreview(tokenOrCode)
    }

    /**
     * 访客确认。phone 去除空白后为空时不提交。
     */
    suspend fun confirmAsGuest(
        token: String,
        name: String,
        phone: String? = null,
        otpToken: String? = null,
        signatureData: String? = null,
    ): Result<SignConfirmResponse> = mapErrors {
        // name is always trimmed, and phone is trimmed and dropped when blank; otpToken and
        // signatureData pass through as given.
        api.confirmAgreementAsGuest(
            token,
            GuestAgreementConfirmRequest(
                name = name.trim(),
                phone = phone?.trim()?.takeIf { it.isNotBlank() },
                otpToken = otpToken,
                signatureData = signatureData,
            ),
        )
    }

    /**
     * 访客拒绝。理由为空时使用默认理由。
     */
    suspend fun decline(token: String, reason: String): Result<GuestDeclineResponse> = mapErrors {
        // An empty or whitespace-only reason is replaced by a fixed default reason, so the request
        // never carries a blank reason.
        api.declineAgreement(token, GuestDeclineRequest(reason.trim().ifBlank { "不同意当前条款内容" }))
    }

    // ========== Profile ==========

    suspend fun getProfile(): Result<ProfileResponse> = mapErrors { api.getProfile() }

    /**
     * The caller builds the whole request; nothing in it is trimmed here.
     */
    suspend fun updateProfile(request: UpdateProfileRequest): Result<UpdateProfileResponse> =
        mapErrors { api.updateProfile(request) }

    /**
     * This reads the enterprise record; updateEnterprise below returns the same response type
     * after a change.
     */
    suspend fun getEnterprise(): Result<EnterpriseResponse> = mapErrors { api.getEnterprise() }

    /**
     * The request is sent as built by the caller.
     */
    suspend fun updateEnterprise(request: UpdateEnterpriseRequest): Result<EnterpriseResponse> =
        mapErrors { api.updateEnterprise(request) }

    /**
     * A null unreadOnly is passed through as null; limit defaults to 50.
     */
    suspend fun listMessages(unreadOnly: Boolean? = null, limit: Int = 50): Result<MessageList> =
        mapErrors { api.listMessages(unreadOnly, limit) }

    /**
     * This marks all messages read in one call; readMessage below does a single id.
     */
    suspend fun readAllMessages(): Result<ReadAllResponse> = mapErrors { api.readAllMessages() }

    /**
     * The message id is forwarded unchanged.
     */
    suspend fun readMessage(id: String): Result<ReadMessageResponse> =
        mapErrors { api.readMessage(id) }

    /**
     * Solicita a análise de concessões da IA para uma cláusula, na visão
     * da parte informada em [viewParty] (padrão: initiator).
     */
    suspend fun aiConcessions(
        clauseTitle: String,
        clauseText: String,
        viewParty: String = "initiator",
        amountCents: Long? = null,
    ): Result<AiConcessionResult> =
        mapErrors {
            // Only the result field of the API response is returned, so callers receive
            // AiConcessionResult rather than the wrapper; amountCents is optional and sent as
            // given.
            api.aiConcessions(
                AiConcessionRequest(
                    clauseTitle,
                    clauseText,
                    viewParty,
                    amountCents,
                ),
            ).result
        }

    /**
     * Uploads a recorded audio blob (base64) + its format extension for
     * transcription.
     */
    suspend fun transcribeAudio(
        audioBase64: String,
        format: String = "m4a",
    ): Result<TranscribeResponse> = mapErrors {
        // audioBase64 must already be base64 text, because no encoding happens here; format
        // defaults to m4a.
        api.transcribe(
            TranscribeRequest(
                audioBase64,
                format,
            )
        )
    }

    /**
     * Wraps the block's value in Result.success. A failure becomes an AppException whose code is
     * the HTTP status, 0 for an IOException or -1 for any other Exception. Throwables that are not
     * Exceptions are not caught and propagate.
     */
    private suspend fun <T> mapErrors(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: HttpException) {
            // A 401 clears the stored session; runCatching keeps a failing clear() from replacing
            // the HTTP failure.
            if (e.code() == 401) {
                runCatching { session.clear() }
            }
            Result.failure(toAppException(e))
        } catch (e: IOException) {
            // An IOException means no HTTP response was received, and code 0 keeps these apart
            // from real HTTP statuses.
            Result.failure(AppException(0, "网络不可用：请检查网络后重试"))
        } catch (e: CancellationException) {
            // CancellationException is a subclass of Exception, so it must be caught before the
            // generic branch and rethrown; otherwise a cancelled coroutine would be reported as an
            // ordinary -1 failure.
            throw e
        } catch (e: Exception) {
            // When the exception has no message, its simple class name is used; for example, a
            // bare IllegalStateException yields the message "IllegalStateException".
            Result.failure(AppException(-1, e.message ?: e.javaClass.simpleName))
        }
    }

    /**
     * Maps an [HttpException] to an [AppException] carrying a sub-status-aware,
     * user-facing message parsed from the error body where available.
     */
    private fun toAppException(e: HttpException): AppException {
        // A missing body, or a failure while reading it, yields null, and so does a body that does
        // not decode as ApiErrorBody. In either case parsed is null and each status falls to its
        // default message.
        val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        val parsed = body?.let {
            runCatching { ApiClient.json.decodeFromString(ApiErrorBody.serializer(), it) }.getOrNull()
        }
        // Messages are chosen first by HTTP status and then by parsed?.error; an unknown or
        // missing error key lands in that status's else branch.
        val message = when (e.code()) {
            400 -> when (parsed?.error) {
                "invalid_material_kind" -> "材料类型不合法：请选择营业执照/法人证件/授权书/声明/其他"
                "file_required" -> "请选择要上传的材料文件"
                "validation_error" -> "输入有误：请检查内容"
                else -> "请求不合法，请检查输入"
            }
            // 401 always gets a fixed message; mapErrors has already cleared the session at this
            // point.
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
            // 413 and 415 use fixed messages and ignore the parsed body.
            413 -> "材料超过大小上限（默认 5MB），请压缩后重试"
            415 -> "不支持的材料类型：仅支持 PDF/PNG/JPEG（按文件内容判定）"
            // For a 422 with an unrecognised error key, the server's own message text is shown
            // when present; no other branch shows it.
            422 -> when (parsed?.error) {
                "material_invalid" ->
                    "材料无效（不存在/不属于本企业/已删除），请刷新后重试"
                else -> parsed?.message ?: "当前内容不支持这个操作"
            }
            // With retryAfterSec = 30 the message ends "，请 30 秒后再试"; when the field or the parsed
            // body is missing, it ends "，请稍后再试".
            429 -> "操作过于频繁" + (parsed?.retryAfterSec?.let { "，请 $it 秒后再试" } ?: "，请稍后再试")
            else -> "Server 错误（${e.code()}）"
        }
        // The code is the raw HTTP status, so callers can branch on values such as 409 while
        // showing the message text.
        return AppException(e.code(), message)
    }

    // Enterprise certification and profile calls, which wrap the API in error mapping and
    // trim or default their inputs.
    suspend fun enterpriseMe(): Result<EnterpriseMeResponse> = mapErrors { api.getEnterpriseMe() }

    /**
     * The request is sent exactly as built by the caller.
     */
    suspend fun updateEnterpriseProfile(request: EnterpriseProfileRequest): Result<EnterpriseProfileResponse> =
        mapErrors { api.updateEnterpriseProfile(request) }

    /**
     * This takes a ready-made request; submitEnterpriseCertificationWithMaterials below builds one
     * from trimmed fields.
     */
    suspend fun submitEnterpriseCertification(request: EnterpriseCertSubmitRequest): Result<EnterpriseCertificationResponse> =
        mapErrors { api.submitEnterpriseCertification(request) }

    /**
     * approve and reason are sent as given, and a null reason stays null.
     */
    suspend fun mockReviewEnterpriseCertification(approve: Boolean, reason: String? = null): Result<EnterpriseCertificationResponse> =
        mapErrors { api.mockReviewEnterpriseCertification(EnterpriseMockReviewRequest(approve, reason)) }

    suspend fun submitEnterpriseCertificationWithMaterials(
        companyName: String,
        uscc: String,
        legalRepName: String? = null,
        authorizedSignerName: String? = null,
        materialIds: List<String>,
        declarationAccepted: Boolean = true,
    ): Result<EnterpriseCertificationResponse> = mapErrors {
        // companyName and uscc are always trimmed, and the optional names become null when blank;
        // materialIds, including an empty list, are passed unchanged.
        api.submitEnterpriseCertification(
            EnterpriseCertSubmitRequest(
                companyName = companyName.trim(),
                uscc = uscc.trim(),
                legalRepName = legalRepName?.trim()?.takeIf { it.isNotBlank() },
                authorizedSignerName = authorizedSignerName?.trim()?.takeIf { it.isNotBlank() },
                materialIds = materialIds,
                declarationAccepted = declarationAccepted,
            ),
        )
    }

    // Certification materials and appeals.
    suspend fun uploadCertMaterial(
        kind: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
    ): Result<CertMaterialResponse> = mapErrors {
        // Sent as a multipart upload.
        com.garvolix.app.data.uploadCertMaterial(this, mimeType, fileName, bytes, kind)
    }

    /**
     * Owner's persisted certification-material list. The optional [kind]
     * filter is trimmed; a blank one is sent as null.
     */
    suspend fun listCertMaterials(
        kind: String? = null,
        limit: Int = 50,
    ): Result<CertMaterialListResponse> = mapErrors { api.listCertMaterials(kind?.trim()?.takeIf { it.isNotBlank() }, limit) }

    /** Loads the bytes of a cert material on the IO dispatcher. */
    suspend fun certMaterialBytes(id: String): Result<ByteArray> = mapErrors {
        // The blocking byte load runs on the IO dispatcher but inside mapErrors, so its failures
        // are still mapped.
        withContext(Dispatchers.IO) {
            // The fully qualified name selects the package-level certMaterialBytes rather than
            // this member.
            com.garvolix.app.data.certMaterialBytes(this@AgreementRepository, id)
        }
    }

    /** Requests a signed URL for a cert material. */
    suspend fun createCertMaterialSignedUrl(
        id: String,
    ): Result<CertMaterialSignedUrlResponse> = mapErrors { api.createCertMaterialSignedUrl(id) }

    /** Deletes a cert material. */
    suspend fun deleteCertMaterial(id: String): Result<CertMaterialDeleteResponse> = mapErrors { api.deleteCertMaterial(id) }

    /** Submits a certification appeal with the trimmed [reason]. */
    suspend fun submitCertificationAppeal(reason: String): Result<CertAppealCreateResponse> = mapErrors { api.submitCertificationAppeal(CertAppealCreateRequest(reason = reason.trim())) }

    // The suspend calls that list and change enterprise members and certification appeals, each
    // run through mapErrors.
    suspend fun listMyCertificationAppeals(): Result<CertAppealListResponse> =
        mapErrors { api.listMyCertificationAppeals() }

    /**
     * This lists members with no filters or paging arguments.
     */
    suspend fun listEnterpriseMembers(): Result<EnterpriseMemberListResponse> =
        mapErrors { api.listEnterpriseMembers() }

    suspend fun inviteEnterpriseMember(phone: String, name: String, role: String): Result<EnterpriseMemberResponse> =
        mapErrors {
            // phone and name are trimmed, but role is sent exactly as given.
            api.inviteEnterpriseMember(
                EnterpriseMemberInviteRequest(phone = phone.trim(), name = name.trim(), role = role),
            )
        }

    /**
     * The member id is forwarded unchanged.
     */
    suspend fun acceptEnterpriseMember(id: String): Result<EnterpriseMemberResponse> =
        mapErrors { api.acceptEnterpriseMember(id) }

    suspend fun patchEnterpriseMember(
        id: String,
        role: String? = null,
        status: String? = null,
        extraRoles: List<String>? = null,
    ): Result<EnterpriseOkResponse> =
        mapErrors {
            // Any field left null is passed as null in the patch request, so callers set only the
            // fields they mean to change.
            api.patchEnterpriseMember(
                id,
                EnterpriseMemberPatchRequest(role = role, status = status, extraRoles = extraRoles),
            )
        }

    // The suspending calls that manage enterprise members and authorizations, each forwarding to
    // the API through the shared error mapper.
    suspend fun removeEnterpriseMember(id: String): Result<EnterpriseOkResponse> = mapErrors {
        // The id is forwarded unchanged; the result is a plain ok response.
        api.removeEnterpriseMember(id)
    }

    suspend fun listEnterpriseAuthorizations(): Result<EnterpriseAuthorizationListResponse> = mapErrors {
        // This lists authorizations with no arguments.
        api.listEnterpriseAuthorizations()
    }

    suspend fun createEnterpriseAuthorization(
        request: EnterpriseAuthorizationCreateRequest
    ): Result<EnterpriseAuthorizationResponse> = mapErrors {
        // The caller builds the whole request.
        api.createEnterpriseAuthorization(request)
    }

    suspend fun acceptEnterpriseAuthorization(id: String): Result<EnterpriseAcceptResponse> = mapErrors {
        // Accepting returns its own response type, unlike revoke, which returns
        // EnterpriseOkResponse.
        api.acceptEnterpriseAuthorization(id)
    }

    suspend fun revokeEnterpriseAuthorization(id: String): Result<EnterpriseOkResponse> = mapErrors {
        // The id is forwarded unchanged.
        api.revokeEnterpriseAuthorization(id)
    }

    // Enterprise counterparty link calls: lookup, create, list, confirm and reject. Each one
    // wraps its api call in mapErrors.
    suspend fun lookupEnterprise(uscc: String? = null, name: String? = null): Result<EnterpriseLookupResponse> = mapErrors {
        // Both lookup keys follow the blank-to-null rule; when both are blank, both are sent as
        // null.
        api.lookupEnterprise(
            uscc = uscc?.trim()?.takeIf { it.isNotBlank() },
            name = name?.trim()?.takeIf { it.isNotBlank() },
        )
    }

    suspend fun createEnterpriseCounterpartyLink(request: EnterpriseLinkCreateRequest): Result<EnterpriseLinkResponse> = mapErrors {
        // The request is sent as built by the caller.
        api.createEnterpriseCounterpartyLink(request)
    }

    suspend fun listEnterpriseCounterpartyLinks(agreementId: String? = null): Result<EnterpriseLinkListResponse> = mapErrors {
        // A null agreementId is passed through as null.
        api.listEnterpriseCounterpartyLinks(agreementId)
    }

    suspend fun confirmEnterpriseCounterpartyLink(id: String, signerMemberPhone: String): Result<EnterpriseLinkResponse> = mapErrors {
        // The signer phone is trimmed before it is sent.
        api.confirmEnterpriseCounterpartyLink(id, EnterpriseLinkConfirmRequest(signerMemberPhone.trim()))
    }

    suspend fun rejectEnterpriseCounterpartyLink(id: String, reason: String): Result<EnterpriseLinkResponse> = mapErrors {
        // As in decline, a blank reason is replaced by a fixed default reason.
        api.rejectEnterpriseCounterpartyLink(
            id,
            EnterpriseLinkRejectRequest(reason.trim().ifBlank { "企业拒绝关联" }),
        )
    }

    // The suspend calls that list and register enterprise seals, confirm a counterparty's
    // agreement, create enterprise requests and list them.
    suspend fun listEnterpriseSeals(): Result<EnterpriseSealListResponse> =
        mapErrors { api.listEnterpriseSeals() }

    /**
     * The seal name is trimmed, and sealType defaults to "registered".
     */
    suspend fun registerEnterpriseSeal(
        sealName: String,
        sealType: String = "registered",
    ): Result<EnterpriseSealResponse> =
        mapErrors { api.registerEnterpriseSeal(EnterpriseSealCreateRequest(sealName.trim(), sealType)) }

    /**
     * Only the agreement id is sent.
     */
    suspend fun counterpartyConfirmAgreement(id: String): Result<EnterpriseCounterpartyConfirmResponse> =
        mapErrors { api.counterpartyConfirmAgreement(id) }

    /**
     * The request is sent as built by the caller.
     */
    suspend fun createEnterpriseRequest(request: EnterpriseRequestCreateRequest): Result<EnterpriseRequestResponse> =
        mapErrors { api.createEnterpriseRequest(request) }

    /**
     * scope defaults to "mine" and limit defaults to 50.
     */
    suspend fun listEnterpriseRequests(scope: String = "mine", limit: Int = 50): Result<EnterpriseRequestListResponse> =
        mapErrors { api.listEnterpriseRequests(scope = scope, limit = limit) }

    // Enterprise requests and notices.
    suspend fun getEnterpriseRequest(id: String): Result<EnterpriseRequestResponse> = mapErrors {
        // The id is forwarded unchanged.
        api.getEnterpriseRequest(id)
    }

    suspend fun decideEnterpriseRequest(
        id: String,
        decision: String,
        note: String? = null
    ): Result<EnterpriseRequestResponse> = mapErrors {
        // decision and note are sent untrimmed, and a null note stays null.
        api.decideEnterpriseRequest(id, EnterpriseRequestDecisionRequest(decision, note))
    }

    suspend fun submitEnterpriseRequest(id: String): Result<EnterpriseRequestResponse> = mapErrors {
        // Submitting takes only the id.
        api.submitEnterpriseRequest(id)
    }

    suspend fun withdrawEnterpriseRequest(id: String): Result<EnterpriseRequestResponse> = mapErrors {
        // Withdrawing takes only the id and returns the updated request.
        api.withdrawEnterpriseRequest(id)
    }

    suspend fun createEnterpriseNotice(request: EnterpriseNoticeCreateRequest): Result<EnterpriseNoticeResponse> = mapErrors {
        // The request is sent as built by the caller.
        api.createEnterpriseNotice(request)
    }

    /**
     * This lists notices this account sent; listEnterpriseNoticeInbox below lists received ones.
     */
    suspend fun listSentEnterpriseNotices(): Result<EnterpriseNoticeListResponse> =
        mapErrors { api.listSentEnterpriseNotices() }

    suspend fun listEnterpriseNoticeInbox(): Result<EnterpriseNoticeListResponse> =
        mapErrors { api.listEnterpriseNoticeInbox() }

    /**
     * Acknowledging takes only the id.
     */
    suspend fun ackEnterpriseNotice(id: String): Result<EnterpriseNoticeResponse> =
        mapErrors { api.ackEnterpriseNotice(id) }

    suspend fun objectEnterpriseNotice(
        id: String,
        reason: String,
    ): Result<EnterpriseNoticeResponse> = mapErrors {
        // The reason is trimmed but has no default, unlike decline, so a blank reason is sent as
        // an empty string.
        api.objectEnterpriseNotice(id, EnterpriseNoticeObjectRequest(reason.trim()))
    }

    /**
     * This lists templates with no arguments.
     */
    suspend fun listFormatTemplates(): Result<FormatTemplateListResponse> =
        mapErrors { api.listFormatTemplates() }

    /**
     * The request is sent as built by the caller.
     */
    suspend fun createFormatDoc(request: FormatDocCreateRequest): Result<FormatDocResponse> =
        mapErrors { api.createFormatDoc(request) }

    // Standard-form documents and AI sign-offs.
    suspend fun listSentFormatDocs(): Result<FormatDocListResponse> = mapErrors {
        // This lists format documents that were sent, and listFormatInbox lists received ones.
        api.listSentFormatDocs()
    }

    suspend fun listFormatInbox(): Result<FormatDocListResponse> = mapErrors {
        // This lists received format documents with no arguments.
        api.listFormatInbox()
    }

    suspend fun confirmFormatItem(id: String, keyItem: String): Result<FormatDocResponse> = mapErrors {
        // keyItem is wrapped in a request body and sent untrimmed.
        api.confirmFormatItem(id, FormatItemConfirmRequest(keyItem))
    }

    suspend fun confirmFormatDoc(id: String): Result<FormatDocResponse> = mapErrors {
        // Confirming the whole document takes only the id.
        api.confirmFormatDoc(id)
    }

    suspend fun questionFormatDoc(id: String, question: String): Result<FormatDocResponse> = mapErrors {
        // The question is sent untrimmed.
        api.questionFormatDoc(id, FormatQuestionRequest(question))
    }

    suspend fun createAiSignoff(request: AiSignoffCreateRequest): Result<AiSignoffEventResponse> = mapErrors {
        // The request is sent as built by the caller.
        api.createAiSignoff(request)
    }

    /**
     * This lists AI sign-offs this account sent.
     */
    suspend fun listSentAiSignoffs(): Result<AiSignoffListResponse> =
        mapErrors { api.listSentAiSignoffs() }

    /**
     * This lists AI sign-offs this account received.
     */
    suspend fun listAiSignoffInbox(): Result<AiSignoffListResponse> =
        mapErrors { api.listAiSignoffInbox() }

    /**
     * materialId goes to the API as a separate argument, not inside a request body.
     */
    suspend fun confirmAiSignoffMaterial(id: String, materialId: String): Result<AiSignoffEventResponse> =
        mapErrors { api.confirmAiSignoffMaterial(id, materialId) }

    suspend fun decideAiSignoff(
        id: String,
        decision: String,
        reservation: String? = null
    ): Result<AiSignoffEventResponse> = mapErrors {
        // decision and reservation are sent as given, and a null reservation stays null.
        api.decideAiSignoff(id, AiSignoffDecisionRequest(decision, reservation))
    }

    /**
     * The caller builds the whole save request.
     */
    suspend fun saveAgreementListening(id: String, request: ListeningSaveRequest): Result<ListeningResponse> =
        mapErrors { api.saveAgreementListening(id, request) }

    /**
     * This reads the listening records for one agreement.
     */
    suspend fun getAgreementListening(id: String): Result<ListeningResponse> =
        mapErrors { api.getAgreementListening(id) }

    suspend fun confirmAgreementListeningRecord(
        id: String,
        recordKey: String,
        versionIndex: Int,
        action: String = "confirm",
        text: String? = null,
        reason: String? = null
    ): Result<ListeningResponse> = mapErrors {
        // recordKey and versionIndex identify one record version; action defaults to "confirm",
        // and text and reason may stay null.
        api.confirmAgreementListeningRecord(
            id,
            recordKey,
            ListeningConfirmRequest(versionIndex, action, text, reason),
        )
    }

    /**
     * This lists pending listening confirmations with no arguments.
     */
    suspend fun listListeningPending(): Result<ListeningPendingResponse> =
        mapErrors { api.getListeningPending() }

    /** Loads the proof JSON of an agreement on the IO dispatcher. */
    suspend fun proofJson(id: String): Result<String> = mapErrors {
        // The proof is returned as a raw JSON string, loaded on the IO dispatcher by the
        // package-level proofJson.
        withContext(Dispatchers.IO) { com.garvolix.app.data.proofJson(this@AgreementRepository, id) }
    }
}
