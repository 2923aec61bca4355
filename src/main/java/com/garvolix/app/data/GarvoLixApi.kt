/*
 * Declares the Retrofit contract for the app's HTTP backend. Each suspend method maps to one
 * endpoint: Retrofit builds the request from the annotations and decodes the response into the
 * declared type. Related calls are chained by ids that the server hands back. A receipt,
 * agreement, order or attempt id returned by a create or list call becomes the {id}, {orderId} or
 * {attemptId} of later calls, and OTP request comes before verify. The interface holds no state.
 * Only two credentials appear in any signature, the Idempotency-Key and x-payment-token headers,
 * so any other authentication the server needs is not supplied here.
 */
package com.garvolix.app.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Every path starts with "/", so Retrofit resolves it against the root of the base URL's host and
 * drops any path the base URL carries. With a base URL ending in /x/, getProfile goes to
 * /api/v1/profile, not /x/api/v1/profile. For these suspend methods, a non-2xx response throws
 * HttpException instead of returning a value.
 */
interface GarvoLixApi {
    // ---------- Health & auth ----------
    @GET("/healthz") suspend fun health(): HealthResponse

    /**
     * First step of OTP sign-in. verifyOtp is the second step, and only verify and refresh return
     * their own token-bearing response types here.
     */
    @POST("/api/v1/auth/otp/request")
    suspend fun requestOtp(@Body body: OtpRequest): OtpRequestResponse

    /**
     * Called after requestOtp. A rejected code arrives as a non-2xx response, so it throws
     * HttpException rather than returning a response object.
     */
    @POST("/api/v1/auth/otp/verify")
    suspend fun verifyOtp(@Body body: OtpVerifyRequest): OtpVerifyResponse

    /**
     * The request carries its input only as a JSON body and declares no header. This interface
     * neither retries refresh nor schedules it; callers decide when to call it.
     */
    @POST("/api/v1/auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): RefreshResponse

    @POST("/api/v1/auth/logout")
    suspend fun logout()

    // ---------- Legal / account ----------
    @GET("/api/v1/legal") suspend fun legal(): LegalBundle
    /**
     * Shares its path with acceptLegal. The GET reads the current consent state, and the POST
     * records a new acceptance.
     */
    @GET("/api/v1/account/consent") suspend fun accountConsent(): AccountConsentResponse
    /**
     * Posts a ConsentRequest to the same path that accountConsent reads, so a later accountConsent
     * call reflects this write.
     */
    @POST("/api/v1/account/consent") suspend fun acceptLegal(@Body body: ConsentRequest): ConsentResponse
    @GET("/api/v1/account/export") @Streaming suspend fun exportAccount(): ResponseBody
    /**
     * Deletion goes through POST with a request body rather than HTTP DELETE, so the
     * DeleteAccountRequest payload reaches the server.
     */
    @POST("/api/v1/account/delete") suspend fun deleteAccount(@Body body: DeleteAccountRequest): DeleteAccountResponse

    // ---------- Profile ----------
    @GET("/api/v1/profile") suspend fun getProfile(): ProfileResponse
    /**
     * A PATCH to the same path that the GET reads. The server receives only what
     * UpdateProfileRequest serializes.
     */
    @PATCH("/api/v1/profile") suspend fun updateProfile(@Body body: UpdateProfileRequest): UpdateProfileResponse

    // ---------- Receipts (轻存证) ----------
    @POST("/api/v1/receipts") suspend fun createReceipt(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: CreateReceiptRequest,
    ): CreateReceiptResponse

    /**
     * Offset-based paging with defaults of 20 and 0. Page 3 at limit 20 means offset 40. A null q
     * is left out of the query string.
     */
    @GET("/api/v1/receipts")
    suspend fun listReceipts(
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0,
        @Query("q") q: String? = null,
    ): ReceiptList

    @GET("/api/v1/receipts/{id}") suspend fun getReceipt(@Path("id") id: String): ReceiptDetail

    /**
     * No body and no Idempotency-Key, unlike createReceipt. Retrofit sends an empty body for this
     * POST.
     */
    @POST("/api/v1/receipts/{id}/confirm") suspend fun confirmAsInitiator(@Path("id") id: String): ConfirmResponse

    // ---------- Invitations ----------
    @POST("/api/v1/receipts/{id}/invitations") suspend fun createInvitation(
        @Path("id") id: String,
        @Body body: InvitationRequest,
    ): InvitationResponse

    /**
     * The invitation is looked up by its token, not by a receipt id. The token is encoded into one
     * path segment.
     */
    @GET("/api/v1/invitations/{token}") suspend fun getInvitation(@Path("token") token: String): InvitationPreview

    /**
     * Confirms an invitation through its token rather than a receipt id, so it does not need the
     * receipt id that getReceipt and confirmAsInitiator take.
     */
    @POST("/api/v1/invitations/{token}/in-person/confirm") suspend fun confirmInPerson(
        @Path("token") token: String,
        @Body body: InPersonConfirmRequest,
    ): InPersonConfirmResponse

    // ---------- Agreements (协议版) ----------
    @POST("/api/v1/agreements") suspend fun createAgreement(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: CreateAgreementRequest,
    ): CreateAgreementResponse

    /**
     * space defaults to "all". status and q are omitted when null, and limit/offset page the
     * results the same way as listReceipts.
     */
    @GET("/api/v1/agreements")
    suspend fun listAgreements(
        @Query("space") space: String = "all",
        @Query("status") status: String? = null,
        @Query("q") q: String? = null,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0,
    ): AgreementList

    /**
     * Fetches one agreement by the id returned from createAgreement or listAgreements.
     */
    @GET("/api/v1/agreements/{id}") suspend fun getAgreement(@Path("id") id: String): AgreementDetail

    /**
     * Only the clauses sub-resource is patched. withdrawAgreement returns the same
     * UpdateClausesResponse type.
     */
    @PATCH("/api/v1/agreements/{id}/clauses") suspend fun updateClauses(
        @Path("id") id: String,
        @Body body: UpdateClausesRequest,
    ): UpdateClausesResponse

    /**
     * The agreement-level counterpart of createInvitation for receipts. It takes the agreement id
     * plus an AgreementInviteRequest body.
     */
    @POST("/api/v1/agreements/{id}/invitations") suspend fun createAgreementInvite(
        @Path("id") id: String,
        @Body body: AgreementInviteRequest,
    ): AgreementInviteResponse

    /**
     * One path segment accepts either form of the invitation key. Whatever string is passed is
     * URL-encoded as a single segment.
     */
    @GET("/api/v1/agreement-invitations/{tokenOrCode}") suspend fun getAgreementInvitationPreview(
        @Path("tokenOrCode") tokenOrCode: String,
    ): AgreementInvitationPreview

    // ---------- Counter-sign ----------
    @POST("/api/v1/agreements/{id}/confirm") suspend fun confirmAgreement(
        @Path("id") id: String,
        @Body body: SignConfirmRequest,
    ): SignConfirmResponse

    /**
     * No body, so Retrofit sends an empty one. The response type differs from the
     * SignConfirmResponse that confirmAgreement returns.
     */
    @POST("/api/v1/agreements/{id}/counterparty-confirm") suspend fun counterpartyConfirmAgreement(
        @Path("id") id: String,
    ): EnterpriseCounterpartyConfirmResponse

    /**
     * Sends an EnterpriseAdvanceRequest to the agreement's enterprise/advance sub-path and returns
     * EnterpriseAdvanceResponse.
     */
    @POST("/api/v1/agreements/{id}/enterprise/advance") suspend fun enterpriseAdvance(
        @Path("id") id: String,
        @Body body: EnterpriseAdvanceRequest,
    ): EnterpriseAdvanceResponse

    /**
     * Returns evidence as decoded JSON. downloadAgreementEvidencePdf streams the PDF form of the
     * same agreement's evidence.
     */
    @GET("/api/v1/agreements/{id}/evidence") suspend fun getAgreementEvidence(@Path("id") id: String): AgreementEvidenceResponse

    /**
     * Keyed by invitation token instead of agreement id, yet it returns the same
     * SignConfirmResponse as confirmAgreement, so both paths can share result handling.
     */
    @POST("/api/v1/agreement-invitations/{token}/confirm") suspend fun confirmAgreementAsGuest(
        @Path("token") token: String,
        @Body body: GuestAgreementConfirmRequest,
    ): SignConfirmResponse

    /**
     * Also keyed by invitation token. The GuestDeclineRequest body goes with the decline.
     */
    @POST("/api/v1/agreement-invitations/{token}/decline") suspend fun declineAgreement(
        @Path("token") token: String,
        @Body body: GuestDeclineRequest,
    ): GuestDeclineResponse

    // ---------- Withdraw ----------
    @POST("/api/v1/agreements/{id}/withdraw") suspend fun withdrawAgreement(@Path("id") id: String): UpdateClausesResponse

    // ---------- Messages ----------
    @GET("/api/v1/messages") suspend fun listMessages(
        @Query("unreadOnly") unreadOnly: Boolean? = null,
        @Query("limit") limit: Int = 50,
    ): MessageList

    /**
     * Marks one message by id. readAllMessages takes no id or body.
     */
    @POST("/api/v1/messages/{id}/read") suspend fun readMessage(@Path("id") id: String): ReadMessageResponse
    /**
     * POST with no body. Retrofit supplies an empty request body.
     */
    @POST("/api/v1/messages/read-all") suspend fun readAllMessages(): ReadAllResponse

    // ---------- Evidence / Proof / Listening ----------
    @GET("/api/v1/receipts/{id}/evidence") suspend fun getEvidence(@Path("id") id: String): EvidenceResponse
    /**
     * Streams the receipt's evidence PDF. The caller must consume and close the ResponseBody.
     */
    @GET("/api/v1/receipts/{id}/evidence.pdf") @Streaming suspend fun downloadEvidencePdf(@Path("id") id: String): ResponseBody
    /**
     * Same streaming contract as downloadEvidencePdf, but for an agreement id.
     */
    @GET("/api/v1/agreements/{id}/evidence.pdf") @Streaming suspend fun downloadAgreementEvidencePdf(@Path("id") id: String): ResponseBody

    @GET("/api/v1/agreements/{id}/proof") @Streaming
    suspend fun getAgreementProof(@Path("id") id: String): ResponseBody

    /**
     * Reads the listening state. saveAgreementListening uses PUT on the same path, and both return
     * ListeningResponse.
     */
    @GET("/api/v1/agreements/{id}/listening") suspend fun getAgreementListening(@Path("id") id: String): ListeningResponse
    /**
     * PUT on the same path that getAgreementListening reads. Its result has the same
     * ListeningResponse shape.
     */
    @PUT("/api/v1/agreements/{id}/listening") suspend fun saveAgreementListening(
        @Path("id") id: String,
        @Body body: ListeningSaveRequest,
    ): ListeningResponse

    /**
     * Two path parameters. Each is encoded separately, so a recordKey containing "/" cannot spill
     * into another segment.
     */
    @POST("/api/v1/agreements/{id}/listening/records/{recordKey}/confirm")
    suspend fun confirmAgreementListeningRecord(
        @Path("id") id: String,
        @Path("recordKey") recordKey: String,
        @Body body: ListeningConfirmRequest,
    ): ListeningResponse

    /**
     * Takes no agreement id. It queries a fixed path under agreements, not any single {id}.
     */
    @GET("/api/v1/agreements/listening/pending") suspend fun getListeningPending(): ListeningPendingResponse

    // ---------- AI ----------
    @POST("/api/v1/ai/draft") suspend fun aiDraft(@Body body: AiDraftRequest): AiDraftResponse
    /**
     * aiExplain and aiCheck both take AiAssistRequest, so one built request can be sent to either
     * endpoint.
     */
    @POST("/api/v1/ai/explain") suspend fun aiExplain(@Body body: AiAssistRequest): AiExplainResponse
    @POST("/api/v1/ai/check") suspend fun aiCheck(@Body body: AiAssistRequest): AiCheckResponse
    /**
     * Sent as a JSON body through the converter, not as a multipart upload like
     * uploadCertMaterial.
     */
    @POST("/api/v1/ai/transcribe") suspend fun transcribe(@Body body: TranscribeRequest): TranscribeResponse
    /**
     * Posts an AiConcessionRequest and returns AiConcessionResponse.
     */
    @POST("/api/v1/ai/concessions") suspend fun aiConcessions(@Body body: AiConcessionRequest): AiConcessionResponse

    // ---------- Enterprise ----------
    @GET("/api/v1/enterprise/me") suspend fun getEnterpriseMe(): EnterpriseMeResponse
    /**
     * GET and PATCH share this path, and both return EnterpriseResponse.
     */
    @GET("/api/v1/enterprise") suspend fun getEnterprise(): EnterpriseResponse
    @PATCH("/api/v1/enterprise") suspend fun updateEnterprise(@Body body: UpdateEnterpriseRequest): EnterpriseResponse
    /**
     * A PUT on a separate profile sub-path, returning its own response type.
     */
    @PUT("/api/v1/enterprise/profile") suspend fun updateEnterpriseProfile(@Body body: EnterpriseProfileRequest): EnterpriseProfileResponse
    /**
     * submitEnterpriseCertification and mockReviewEnterpriseCertification both return
     * EnterpriseCertificationResponse.
     */
    @POST("/api/v1/enterprise/certifications/submit") suspend fun submitEnterpriseCertification(@Body body: EnterpriseCertSubmitRequest): EnterpriseCertificationResponse
    @POST("/api/v1/enterprise/certifications/mock-review") suspend fun mockReviewEnterpriseCertification(@Body body: EnterpriseMockReviewRequest): EnterpriseCertificationResponse

    /**
     * Lists members. The id in each entry feeds accept, patch and remove.
     */
    @GET("/api/v1/enterprise/members") suspend fun listEnterpriseMembers(): EnterpriseMemberListResponse
    @POST("/api/v1/enterprise/members/invite") suspend fun inviteEnterpriseMember(@Body body: EnterpriseMemberInviteRequest): EnterpriseMemberResponse
    /**
     * Accept sends no body. Retrofit supplies an empty one.
     */
    @POST("/api/v1/enterprise/members/{id}/accept") suspend fun acceptEnterpriseMember(@Path("id") id: String): EnterpriseMemberResponse
    /**
     * Both patch and remove return EnterpriseOkResponse.
     */
    @PATCH("/api/v1/enterprise/members/{id}") suspend fun patchEnterpriseMember(@Path("id") id: String, @Body body: EnterpriseMemberPatchRequest): EnterpriseOkResponse
    /**
     * HTTP DELETE on the member id.
     */
    @DELETE("/api/v1/enterprise/members/{id}") suspend fun removeEnterpriseMember(@Path("id") id: String): EnterpriseOkResponse

    /**
     * Returns the authorization whose id accept and revoke take.
     */
    @POST("/api/v1/enterprise/authorizations") suspend fun createEnterpriseAuthorization(@Body body: EnterpriseAuthorizationCreateRequest): EnterpriseAuthorizationResponse
    @GET("/api/v1/enterprise/authorizations") suspend fun listEnterpriseAuthorizations(): EnterpriseAuthorizationListResponse
    /**
     * POST with no body, returning EnterpriseAcceptResponse.
     */
    @POST("/api/v1/enterprise/authorizations/{id}/accept") suspend fun acceptEnterpriseAuthorization(@Path("id") id: String): EnterpriseAcceptResponse
    /**
     * Also body-less, returning EnterpriseOkResponse.
     */
    @POST("/api/v1/enterprise/authorizations/{id}/revoke") suspend fun revokeEnterpriseAuthorization(@Path("id") id: String): EnterpriseOkResponse

    /**
     * Request lifecycle: create returns the id that submit, get, decide and withdraw use.
     */
    @POST("/api/v1/enterprise/requests") suspend fun createEnterpriseRequest(@Body body: EnterpriseRequestCreateRequest): EnterpriseRequestResponse
    /**
     * Submit has no body. The id alone identifies the request.
     */
    @POST("/api/v1/enterprise/requests/{id}/submit") suspend fun submitEnterpriseRequest(@Path("id") id: String): EnterpriseRequestResponse
    @GET("/api/v1/enterprise/requests/{id}") suspend fun getEnterpriseRequest(@Path("id") id: String): EnterpriseRequestResponse
    /**
     * The only step in the lifecycle that carries a decision body.
     */
    @POST("/api/v1/enterprise/requests/{id}/decide") suspend fun decideEnterpriseRequest(
        @Path("id") id: String,
        @Body body: EnterpriseRequestDecisionRequest,
    ): EnterpriseRequestResponse
    /**
     * Withdraw has no body and returns the updated request.
     */
    @POST("/api/v1/enterprise/requests/{id}/withdraw") suspend fun withdrawEnterpriseRequest(@Path("id") id: String): EnterpriseRequestResponse
    /**
     * scope has no default, so every caller must choose one. limit defaults to 50.
     */
    @GET("/api/v1/enterprise/requests") suspend fun listEnterpriseRequests(
        @Query("scope") scope: String,
        @Query("limit") limit: Int = 50,
    ): EnterpriseRequestListResponse

    /**
     * A null agreementId omits the filter entirely.
     */
    @GET("/api/v1/enterprise/counterparty-links") suspend fun listEnterpriseCounterpartyLinks(
        @Query("agreementId") agreementId: String? = null,
    ): EnterpriseLinkListResponse
    /**
     * Creates a link whose id confirm and reject then take.
     */
    @POST("/api/v1/enterprise/counterparty-links") suspend fun createEnterpriseCounterpartyLink(@Body body: EnterpriseLinkCreateRequest): EnterpriseLinkResponse
    /**
     * Confirm and reject each take their own body type.
     */
    @POST("/api/v1/enterprise/counterparty-links/{id}/confirm") suspend fun confirmEnterpriseCounterpartyLink(
        @Path("id") id: String,
        @Body body: EnterpriseLinkConfirmRequest,
    ): EnterpriseLinkResponse
    @POST("/api/v1/enterprise/counterparty-links/{id}/reject") suspend fun rejectEnterpriseCounterpartyLink(
        @Path("id") id: String,
        @Body body: EnterpriseLinkRejectRequest,
    ): EnterpriseLinkResponse

    /**
     * The inbox and sent lists share EnterpriseNoticeListResponse.
     */
    @GET("/api/v1/enterprise/notices/inbox") suspend fun listEnterpriseNoticeInbox(): EnterpriseNoticeListResponse
    @GET("/api/v1/enterprise/notices/sent") suspend fun listSentEnterpriseNotices(): EnterpriseNoticeListResponse
    /**
     * Creates a notice. Its id is used by get, ack and object.
     */
    @POST("/api/v1/enterprise/notices") suspend fun createEnterpriseNotice(@Body body: EnterpriseNoticeCreateRequest): EnterpriseNoticeResponse
    @GET("/api/v1/enterprise/notices/{id}") suspend fun getEnterpriseNotice(@Path("id") id: String): EnterpriseNoticeResponse
    /**
     * When called from Kotlin without a body, a default EnterpriseNoticeAckRequest() is serialized
     * and sent.
     */
    @POST("/api/v1/enterprise/notices/{id}/ack") suspend fun ackEnterpriseNotice(
        @Path("id") id: String,
        @Body body: EnterpriseNoticeAckRequest = EnterpriseNoticeAckRequest(),
    ): EnterpriseNoticeResponse
    /**
     * Objecting requires an explicit EnterpriseNoticeObjectRequest body.
     */
    @POST("/api/v1/enterprise/notices/{id}/object") suspend fun objectEnterpriseNotice(
        @Path("id") id: String,
        @Body body: EnterpriseNoticeObjectRequest,
    ): EnterpriseNoticeResponse

    /**
     * Lists the enterprise's seals. registerEnterpriseSeal posts a new one to the same path.
     */
    @GET("/api/v1/enterprise/seals") suspend fun listEnterpriseSeals(): EnterpriseSealListResponse
    @POST("/api/v1/enterprise/seals") suspend fun registerEnterpriseSeal(@Body body: EnterpriseSealCreateRequest): EnterpriseSealResponse

    /**
     * Creates a format doc. The id it returns drives the get, confirm, items and question calls
     * below.
     */
    @POST("/api/v1/enterprise/format/docs") suspend fun createFormatDoc(@Body body: FormatDocCreateRequest): FormatDocResponse
    /**
     * The sent list and the inbox share FormatDocListResponse.
     */
    @GET("/api/v1/enterprise/format/docs/sent") suspend fun listSentFormatDocs(): FormatDocListResponse
    @GET("/api/v1/enterprise/format/inbox") suspend fun listFormatInbox(): FormatDocListResponse
    @GET("/api/v1/enterprise/format/docs/{id}") suspend fun getFormatDoc(@Path("id") id: String): FormatDocResponse
    /**
     * Whole-document confirm with an empty body. confirmFormatItem confirms per item.
     */
    @POST("/api/v1/enterprise/format/docs/{id}/confirm") suspend fun confirmFormatDoc(@Path("id") id: String): FormatDocResponse
    /**
     * Per-item confirmation. The item is identified inside the body, not in the path.
     */
    @POST("/api/v1/enterprise/format/docs/{id}/items") suspend fun confirmFormatItem(
        @Path("id") id: String,
        @Body body: FormatItemConfirmRequest,
    ): FormatDocResponse
    /**
     * Posts a FormatQuestionRequest against one doc and returns the updated FormatDocResponse.
     */
    @POST("/api/v1/enterprise/format/docs/{id}/question") suspend fun questionFormatDoc(
        @Path("id") id: String,
        @Body body: FormatQuestionRequest,
    ): FormatDocResponse
    /**
     * Lists templates without any filter or paging parameters.
     */
    @GET("/api/v1/enterprise/format/templates") suspend fun listFormatTemplates(): FormatTemplateListResponse

    /**
     * Both filters are optional, and each null one is omitted. With both null the request carries
     * no query string.
     */
    @GET("/api/v1/enterprise/lookup") suspend fun lookupEnterprise(
        @Query("uscc") uscc: String? = null,
        @Query("name") name: String? = null,
    ): EnterpriseLookupResponse

    // ---------- Promoter ----------
    @GET("/api/v1/promoter/me") suspend fun getPromoterMe(): PromoterMeResponse
    /**
     * apply returns the same PromoterMeResponse type as getPromoterMe.
     */
    @POST("/api/v1/promoter/apply") suspend fun applyPromoter(@Body body: PromoterApplyRequest): PromoterMeResponse
    @GET("/api/v1/promoter/commissions") suspend fun listPromoterCommissions(): PromoterCommissionsResponse
    /**
     * Creates a withdrawal. listPromoterWithdrawals reads them back.
     */
    @POST("/api/v1/promoter/withdrawals") suspend fun createPromoterWithdrawal(@Body body: PromoterWithdrawalRequest): PromoterWithdrawalResponse
    @GET("/api/v1/promoter/withdrawals") suspend fun listPromoterWithdrawals(): PromoterWithdrawalListResponse
    /**
     * Fetches the exam. Answers go to submitPromoterExam.
     */
    @GET("/api/v1/promoter/exam") suspend fun getPromoterExam(): PromoterExamResponse
    @POST("/api/v1/promoter/exam/submit") suspend fun submitPromoterExam(@Body body: PromoterExamSubmitRequest): PromoterExamSubmitResponse
    /**
     * bind and getMyReferrer both return PromoterReferrerResponse.
     */
    @POST("/api/v1/promoter/bind") suspend fun bindPromoter(@Body body: PromoterBindRequest): PromoterReferrerResponse
    @GET("/api/v1/promoter/my-referrer") suspend fun getMyReferrer(): PromoterReferrerResponse
    /**
     * Unbind has no body and returns PromoterOkResponse.
     */
    @POST("/api/v1/promoter/unbind") suspend fun unbindPromoter(): PromoterOkResponse
    /**
     * Sends a PromoterComplaintRequest body and returns PromoterComplaintResponse.
     */
    @POST("/api/v1/promoter/complaints") suspend fun submitPromoterComplaint(@Body body: PromoterComplaintRequest): PromoterComplaintResponse

    // ---------- Enterprise certification materials ----------
    @Multipart
    @POST("/api/v1/enterprise/certifications/materials")
    suspend fun uploadCertMaterial(
        @Part("kind") kind: RequestBody,
        @Part file: MultipartBody.Part,
    ): CertMaterialResponse

    /**
     * A null kind lists every kind. limit defaults to 50.
     */
    @GET("/api/v1/enterprise/certifications/materials")
    suspend fun listCertMaterials(
        @Query("kind") kind: String? = null,
        @Query("limit") limit: Int = 50,
    ): CertMaterialListResponse

    /**
     * DELETE by material id.
     */
    @DELETE("/api/v1/enterprise/certifications/materials/{id}")
    suspend fun deleteCertMaterial(@Path("id") id: String): CertMaterialDeleteResponse

    /**
     * POST with no body. It returns a signed URL instead of the file itself.
     */
    @POST("/api/v1/enterprise/certifications/materials/{id}/signed-url")
    suspend fun createCertMaterialSignedUrl(@Path("id") id: String): CertMaterialSignedUrlResponse

    /**
     * Streams the file. The ResponseBody must be closed after reading.
     */
    @GET("/api/v1/enterprise/certifications/materials/{id}/file")
    @Streaming
    suspend fun downloadCertMaterial(@Path("id") id: String): ResponseBody

    /**
     * Sends a CertAppealCreateRequest body to create a certification appeal.
     */
    @POST("/api/v1/enterprise/certifications/appeal")
    suspend fun submitCertificationAppeal(
        @Body body: CertAppealCreateRequest,
    ): CertAppealCreateResponse

    /**
     * Lists the caller's own appeals, with no paging parameters.
     */
    @GET("/api/v1/enterprise/certifications/appeals/mine")
    suspend fun listMyCertificationAppeals(): CertAppealListResponse

    // ---------- Feedback ----------
    @POST("/api/v1/feedback") suspend fun submitFeedback(@Body body: FeedbackRequest): FeedbackResponse

    // ---------- Enterprise B2B PoC 双侧签 ----------
    @GET("/api/v1/enterprise/b2b-poc/records")
    suspend fun listB2bPocRecords(
        @Query("scope") scope: String = "sent",
    ): B2bPocListResponse

    /**
     * Creates a record. Its id is used by get, confirm, decline and accept.
     */
    @POST("/api/v1/enterprise/b2b-poc/records")
    suspend fun createB2bPocRecord(@Body body: B2bPocCreateRequest): B2bPocRecordResponse

    /**
     * Fetches one record by the id returned from create or list.
     */
    @GET("/api/v1/enterprise/b2b-poc/records/{id}")
    suspend fun getB2bPocRecord(@Path("id") id: String): B2bPocRecordResponse

    /**
     * Confirm takes a body, and so does decline.
     */
    @POST("/api/v1/enterprise/b2b-poc/records/{id}/confirm")
    suspend fun confirmB2bPocRecord(
        @Path("id") id: String,
        @Body body: B2bPocConfirmRequest,
    ): B2bPocRecordResponse

    /**
     * Sends a B2bPocDeclineRequest body with the decline.
     */
    @POST("/api/v1/enterprise/b2b-poc/records/{id}/decline")
    suspend fun declineB2bPocRecord(
        @Path("id") id: String,
        @Body body: B2bPocDeclineRequest,
    ): B2bPocRecordResponse

    /**
     * Accept takes only the id. Retrofit sends an empty body.
     */
    @POST("/api/v1/enterprise/b2b-poc/records/{id}/accept")
    suspend fun acceptB2bPocRecord(
        @Path("id") id: String,
    ): B2bPocRecordResponse

    // ---------- Enterprise AI 签前核 ----------
    @GET("/api/v1/enterprise/signoffs/inbox")
    suspend fun listAiSignoffInbox(): AiSignoffListResponse

    /**
     * The sent list and the inbox share AiSignoffListResponse.
     */
    @GET("/api/v1/enterprise/signoffs/sent")
    suspend fun listSentAiSignoffs(): AiSignoffListResponse

    /**
     * Returns the event whose id the get, confirm and decide calls take.
     */
    @POST("/api/v1/enterprise/signoffs")
    suspend fun createAiSignoff(@Body body: AiSignoffCreateRequest): AiSignoffEventResponse

    /**
     * Fetches one signoff event by id.
     */
    @GET("/api/v1/enterprise/signoffs/{id}")
    suspend fun getAiSignoff(@Path("id") id: String): AiSignoffEventResponse

    /**
     * Two path ids are each encoded separately, and no body is sent.
     */
    @POST("/api/v1/enterprise/signoffs/{id}/materials/{materialId}/confirm")
    suspend fun confirmAiSignoffMaterial(
        @Path("id") id: String,
        @Path("materialId") materialId: String,
    ): AiSignoffEventResponse

    /**
     * The final decision carries an AiSignoffDecisionRequest body.
     */
    @POST("/api/v1/enterprise/signoffs/{id}/signoff")
    suspend fun decideAiSignoff(
        @Path("id") id: String,
        @Body body: AiSignoffDecisionRequest,
    ): AiSignoffEventResponse

    // ---------- Billing / Invoice / Refund ----------
    @GET("/api/v1/billing/tiers") suspend fun getBillingTiers(): BillingTiersResponse
    /**
     * Creates an order. Its id is used by pay, refund and refund-requests.
     */
    @POST("/api/v1/billing/orders") suspend fun createBillingOrder(@Body body: CreateBillingOrderRequest): BillingOrderResponse
    @GET("/api/v1/billing/orders") suspend fun listBillingOrders(): BillingOrderListResponse
    /**
     * Pay has no body.
     */
    @POST("/api/v1/billing/orders/{id}/pay") suspend fun payBillingOrder(@Path("id") id: String): BillingOrderResponse
    /**
     * When called from Kotlin without a body, a default BillingRefundRequest() is sent.
     */
    @POST("/api/v1/billing/orders/{id}/refund") suspend fun refundBillingOrder(
        @Path("id") id: String,
        @Body body: BillingRefundRequest = BillingRefundRequest(),
    ): BillingOrderResponse
    /**
     * Lists invoice titles. createInvoiceTitle and deleteInvoiceTitle add and remove them.
     */
    @GET("/api/v1/billing/invoice-titles") suspend fun listInvoiceTitles(): InvoiceTitleListResponse
    @POST("/api/v1/billing/invoice-titles") suspend fun createInvoiceTitle(@Body body: CreateInvoiceTitleRequest): InvoiceTitleResponse
    /**
     * Returns BillingOkResponse, the same type that deletePaymentMethod returns.
     */
    @DELETE("/api/v1/billing/invoice-titles/{id}") suspend fun deleteInvoiceTitle(@Path("id") id: String): BillingOkResponse
    @GET("/api/v1/billing/invoices") suspend fun listInvoices(): InvoiceListResponse
    /**
     * Creates an invoice. Its id is used by redFlushInvoice.
     */
    @POST("/api/v1/billing/invoices") suspend fun createInvoice(@Body body: CreateInvoiceRequest): InvoiceResponse
    /**
     * Sends a RedFlushInvoiceRequest body against one invoice id.
     */
    @POST("/api/v1/billing/invoices/{id}/red-flush") suspend fun redFlushInvoice(
        @Path("id") id: String,
        @Body body: RedFlushInvoiceRequest,
    ): InvoiceResponse
    /**
     * Posts a CreateInvoiceApplicationBody. listBillingInvoiceApplications reads the applications
     * back.
     */
    @POST("/api/v1/billing/invoice-applications") suspend fun createBillingInvoiceApplication(@Body body: CreateInvoiceApplicationBody): InvoiceApplicationResponse
    @GET("/api/v1/billing/invoice-applications") suspend fun listBillingInvoiceApplications(): InvoiceApplicationListResponse
    /**
     * Keyed by orderId in the path. listBillingRefundRequests reads back all the caller's refund
     * requests.
     */
    @POST("/api/v1/billing/orders/{orderId}/refund-requests") suspend fun createBillingRefundRequest(
        @Path("orderId") orderId: String,
        @Body body: CreateRefundRequestBody,
    ): RefundRequestResponse
    /**
     * Lists refund requests with no filter or paging parameters.
     */
    @GET("/api/v1/billing/refund-requests") suspend fun listBillingRefundRequests(): RefundRequestListResponse

    // ---------- Payment / Attempt / Method ----------
    @GET("/api/v1/payments/orders/{orderId}") suspend fun getPaymentOrder(@Path("orderId") orderId: String): PaymentOrderDetailResponse
    /**
     * Creates an attempt under an order. The attemptId it returns feeds simulate-callback,
     * mark-transferred and switch.
     */
    @POST("/api/v1/payments/orders/{orderId}/attempts") suspend fun createPaymentAttempt(
        @Path("orderId") orderId: String,
        @Body body: CreatePaymentAttemptRequest,
    ): PaymentAttemptResponse
    /**
     * Attempts and options are read per order id.
     */
    @GET("/api/v1/payments/orders/{orderId}/attempts") suspend fun getPaymentAttempts(@Path("orderId") orderId: String): PaymentAttemptsResponse
    @GET("/api/v1/payments/orders/{orderId}/options") suspend fun getPaymentOptions(@Path("orderId") orderId: String): PaymentOptionsResponse
    /**
     * orderToken is nullable. When it is null, Retrofit omits the x-payment-token header entirely
     * instead of sending an empty one.
     */
    @POST("/api/v1/payments/attempts/{attemptId}/simulate-callback") suspend fun simulatePaymentCallback(
        @Path("attemptId") attemptId: String,
        @Header("x-payment-token") orderToken: String?,
        @Body body: SimulateCallbackRequest,
    ): SimulateCallbackResponse
    /**
     * Posts a MarkTransferredRequest body against one attemptId.
     */
    @POST("/api/v1/payments/attempts/{attemptId}/mark-transferred") suspend fun markBankTransferred(
        @Path("attemptId") attemptId: String,
        @Body body: MarkTransferredRequest,
    ): MarkTransferredResponse
    /**
     * Cancel is keyed by orderId, not attemptId, and sends an empty body.
     */
    @POST("/api/v1/payments/orders/{orderId}/cancel") suspend fun cancelPaymentOrder(@Path("orderId") orderId: String): PaymentOrderResponse
    /**
     * Switching acts on an attempt and returns the resulting PaymentAttemptResponse.
     */
    @POST("/api/v1/payments/attempts/{attemptId}/switch") suspend fun switchPaymentMethod(
        @Path("attemptId") attemptId: String,
        @Body body: SwitchPaymentMethodRequest,
    ): PaymentAttemptResponse

    /**
     * Lists payment methods. The id in each entry feeds delete and set-default.
     */
    @GET("/api/v1/billing/payment-methods") suspend fun listPaymentMethods(): PaymentMethodListResponse
    /**
     * Binds a new payment method from a BindPaymentMethodRequest body.
     */
    @POST("/api/v1/billing/payment-methods/bind") suspend fun bindPaymentMethod(@Body body: BindPaymentMethodRequest): PaymentMethodResponse
    /**
     * HTTP DELETE by payment method id.
     */
    @DELETE("/api/v1/billing/payment-methods/{id}") suspend fun deletePaymentMethod(@Path("id") id: String): BillingOkResponse
    @PATCH("/api/v1/billing/payment-methods/{id}/default") suspend fun setDefaultPaymentMethod(@Path("id") id: String): PaymentMethodResponse
}
