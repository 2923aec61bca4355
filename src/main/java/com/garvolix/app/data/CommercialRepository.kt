/*
 * Wraps the billing, invoice, promoter and payment endpoints of GarvoLixApi in suspend functions
 * that return a Result instead of throwing. Every public method runs its API call inside
 * mapErrors. mapErrors turns HTTP, network and unexpected exceptions into AppException failures,
 * clears the session on a 401, and rethrows coroutine cancellation. Free-text inputs are trimmed
 * before the request is built, and optional ones that end up blank are sent as null. Most list
 * methods return the unwrapped items rather than the response object.
 */
package com.garvolix.app.data

import java.io.IOException
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/**
 * 商业链路（billing + promoter）仓储。
 *
 * 统一 `Result` 返回：HTTP 错误 → [AppException]（401 时同时清除会话），
 * 错误码由 [CommercialRules.commercialErrorMessage] 映射为中文文案。
 */
class CommercialRepository(
    internal val api: GarvoLixApi,
    private val session: SessionStore,
) {

    // ─── Billing / Payment methods ─────────────────────────────────────────
    suspend fun getTiers(): Result<List<BillingTier>> = mapErrors { api.getBillingTiers().resolvedItems() }

    /**
     * Returns the whole tiers response, whereas getTiers keeps only the list from resolvedItems().
     */
    suspend fun getTiersResponse(): Result<BillingTiersResponse> = mapErrors { api.getBillingTiers() }

    suspend fun listPaymentMethods(): Result<List<PaymentMethodView>> =
        mapErrors { api.listPaymentMethods().resolvedItems() }

    /**
     * A blank or whitespace-only displaySuffix is sent as a null accountHint. For example, " 1234
     * " is sent as "1234" and "   " is sent as null.
     */
    suspend fun bindPaymentMethod(
        channel: String,
        displaySuffix: String? = null,
        smallAutoPay: Boolean = false,
    ): Result<PaymentMethodResponse> = mapErrors {
        api.bindPaymentMethod(
            BindPaymentMethodRequest(
                channel = channel,
                accountHint = displaySuffix?.trim()?.takeIf { it.isNotBlank() },
                smallAutoPay = smallAutoPay,
            ),
        )
    }

    suspend fun setDefaultPaymentMethod(id: String): Result<PaymentMethodResponse> =
        mapErrors { api.setDefaultPaymentMethod(id) }

    suspend fun deletePaymentMethod(id: String): Result<BillingOkResponse> =
        mapErrors { api.deletePaymentMethod(id) }

    // ─── Billing orders ────────────────────────────────────────────────────
    suspend fun listOrders(): Result<List<BillingOrder>> =
        mapErrors { api.listBillingOrders().resolvedItems() }

    /**
     * agreementId goes through the same trim-then-null rule, so an empty agreement field in the UI
     * reaches the server as an absent value rather than "".
     */
    suspend fun createOrder(
        tierKey: String,
        channel: String,
        agreementId: String? = null,
    ): Result<BillingOrderResponse> = mapErrors {
        api.createBillingOrder(
            CreateBillingOrderRequest(
                tierKey = tierKey,
                channel = channel,
                agreementId = agreementId?.trim()?.takeIf { it.isNotBlank() },
            ),
        )
    }

    suspend fun payOrder(id: String): Result<BillingOrderResponse> =
        mapErrors { api.payBillingOrder(id) }

    /**
     * A reason made only of spaces is sent as null, so the refund request carries no reason at
     * all.
     */
    suspend fun refundOrder(id: String, reason: String? = null): Result<BillingOrderResponse> =
        mapErrors {
            api.refundBillingOrder(
                id,
                BillingRefundRequest(reason = reason?.trim()?.takeIf { it.isNotBlank() }),
            )
        }

    // ─── Invoice titles / invoices ────────────────────────────────────────
    suspend fun listInvoiceTitles(): Result<List<InvoiceTitle>> =
        mapErrors { api.listInvoiceTitles().resolvedItems() }

    suspend fun createInvoiceTitle(
        request: CreateInvoiceTitleRequest,
    ): Result<InvoiceTitleResponse> = mapErrors { api.createInvoiceTitle(request) }

    suspend fun deleteInvoiceTitle(id: String): Result<BillingOkResponse> =
        mapErrors { api.deleteInvoiceTitle(id) }

    suspend fun listInvoices(): Result<List<InvoiceView>> =
        mapErrors { api.listInvoices().resolvedItems() }

    /**
     * invoiceType is optional, and a blank value is sent as null. orderId and titleId are passed
     * through without trimming.
     */
    suspend fun createInvoice(
        orderId: String,
        titleId: String,
        invoiceType: String? = null,
    ): Result<InvoiceResponse> = mapErrors {
        api.createInvoice(
            CreateInvoiceRequest(
                orderId = orderId,
                titleId = titleId,
                invoiceType = invoiceType?.trim()?.takeIf { it.isNotBlank() },
            ),
        )
    }

    /**
     * The reason is required here, so it is trimmed but never turned into null. An input of "  "
     * is sent as an empty string.
     */
    suspend fun redFlushInvoice(id: String, reason: String): Result<InvoiceResponse> =
        mapErrors { api.redFlushInvoice(id, RedFlushInvoiceRequest(reason = reason.trim())) }

    // ─── Promoter ─────────────────────────────────────────────────────────
    suspend fun getPromoterMe(): Result<PromoterProfileView> =
        mapErrors { api.getPromoterMe().resolved() }

    /**
     * Copies each flag of the agreement gate into its own payload field. displayName and region
     * are trimmed, while the flags are sent exactly as given.
     */
    suspend fun applyPromoter(
        displayName: String,
        region: String,
        gate: PromoterAgreementGate,
    ): Result<PromoterProfileView> = mapErrors {
        // resolved() runs inside mapErrors, so anything it throws is also turned into a failed
        // Result.
        api.applyPromoter(
            PromoterApplyRequest(
                displayName = displayName.trim(),
                region = region.trim(),
                agreements = PromoterAgreementsPayload(
                    serviceAgreement = gate.service,
                    commissionRules = gate.commission,
                    dataPrivacy = gate.privacy,
                    adCompliance = gate.adCompliance,
                ),
            ),
        ).resolved()
    }

    suspend fun getPromoterExam(): Result<PromoterExamResponse> =
        mapErrors { api.getPromoterExam() }

    suspend fun submitPromoterExam(
        answers: Map<String, String>,
    ): Result<PromoterExamSubmitResponse> = mapErrors {
        api.submitPromoterExam(PromoterExamSubmitRequest(answers = answers))
    }

    /**
     * Only the code is trimmed. consent is forwarded unchanged, so any consent rule is left to the
     * server.
     */
    suspend fun bindPromoter(code: String, consent: Boolean): Result<PromoterReferrerResponse> =
        mapErrors {
            api.bindPromoter(PromoterBindRequest(code = code.trim(), consent = consent))
        }

    suspend fun getMyReferrer(): Result<PromoterReferrerResponse> =
        mapErrors { api.getMyReferrer() }

    suspend fun unbindPromoter(): Result<PromoterOkResponse> =
        mapErrors { api.unbindPromoter() }

    suspend fun listCommissions(): Result<PromoterCommissionsResponse> =
        mapErrors { api.listPromoterCommissions() }

    /**
     * amountCents and channel are forwarded unchanged. The two account strings are trimmed, and
     * accountMask is sent under the accountMasked field.
     */
    suspend fun createWithdrawal(
        amountCents: Long,
        channel: String,
        accountName: String,
        accountMask: String,
    ): Result<PromoterWithdrawalResponse> = mapErrors {
        api.createPromoterWithdrawal(
            PromoterWithdrawalRequest(
                amountCents = amountCents,
                payoutChannel = channel,
                accountName = accountName.trim(),
                accountMasked = accountMask.trim(),
            ),
        )
    }

    suspend fun listWithdrawals(): Result<List<PromoterWithdrawalView>> =
        mapErrors { api.listPromoterWithdrawals().resolvedItems() }

    /**
     * The user's reason text is sent as detail. category is not trimmed, unlike promoterCode and
     * reason.
     */
    suspend fun submitComplaint(
        promoterCode: String,
        category: String,
        reason: String,
    ): Result<PromoterComplaintResponse> = mapErrors {
        api.submitPromoterComplaint(
            PromoterComplaintRequest(
                promoterCode = promoterCode.trim(),
                category = category,
                detail = reason.trim(),
            ),
        )
    }

    // ─── Payments ─────────────────────────────────────────────────────────────
    suspend fun getPaymentOrderDetail(orderId: String): Result<PaymentOrderDetailResponse> =
        mapErrors { api.getPaymentOrder(orderId) }

    suspend fun getPaymentOptions(orderId: String): Result<PaymentOptionsResponse> =
        mapErrors { api.getPaymentOptions(orderId) }

    /**
     * A new random UUID is generated as idempotencyKey on every call. Calling this twice for the
     * same order therefore sends two different keys.
     */
    suspend fun createPaymentAttempt(
        orderId: String,
        method: String,
    ): Result<PaymentAttemptResponse> = mapErrors {
        api.createPaymentAttempt(
            orderId,
            CreatePaymentAttemptRequest(
                method = method,
                idempotencyKey = UUID.randomUUID().toString(),
            ),
        )
    }

    suspend fun switchPaymentMethod(
        attemptId: String,
        method: String,
    ): Result<PaymentAttemptResponse> = mapErrors {
        api.switchPaymentMethod(attemptId, SwitchPaymentMethodRequest(method = method))
    }

    /**
     * orderToken 去空白后为空时按 null 传给接口。
     */
    suspend fun simulatePaymentCallback(
        attemptId: String,
        orderToken: String?,
        success: Boolean,
    ): Result<SimulateCallbackResponse> = mapErrors {
        // The boolean is sent as the literal "success" or "failure" in the request body.
        api.simulatePaymentCallback(
            attemptId,
            orderToken?.trim()?.takeIf { it.isNotBlank() },
            SimulateCallbackRequest(result = if (success) "success" else "failure"),
        )
    }

    suspend fun markBankTransferred(
        attemptId: String,
        request: MarkTransferredRequest,
    ): Result<MarkTransferredResponse> =
        mapErrors { api.markBankTransferred(attemptId, request) }

    suspend fun cancelPaymentOrder(orderId: String): Result<PaymentOrderResponse> =
        mapErrors { api.cancelPaymentOrder(orderId) }

    // ─── 退款 / 发票申请 ─────────────────────

    suspend fun createRefundRequest(
        orderId: String,
        reason: String?,
    ): Result<RefundRequestResponse> = mapErrors {
        api.createBillingRefundRequest(
            orderId,
            CreateRefundRequestBody(reason = reason?.trim()?.takeIf { it.isNotBlank() }),
        )
    }

    /**
     * Reads .items directly instead of calling resolvedItems().
     */
    suspend fun listRefundRequests(): Result<List<RefundRequestView>> =
        mapErrors { api.listBillingRefundRequests().items }

    suspend fun createInvoiceApplication(
        body: CreateInvoiceApplicationBody,
    ): Result<InvoiceApplicationResponse> = mapErrors {
        api.createBillingInvoiceApplication(body)
    }

    suspend fun listInvoiceApplications(): Result<List<InvoiceApplicationView>> =
        mapErrors { api.listBillingInvoiceApplications().items }

    // ─── helpers ─────────────────────────────────────────────────────────────
    private suspend fun <T> mapErrors(block: suspend () -> T): Result<T> = try {
        // block() runs inside the try, so any exception from the API call or from unwrapping its
        // response is caught by the handlers below.
        Result.success(block())
    } catch (e: AppException) {
        // An AppException that is already formed is returned as it is, so its code and message are
        // not wrapped a second time by the generic handler.
        Result.failure(e)
    } catch (e: HttpException) {
        // On 401 the stored session is cleared. runCatching keeps a failure in clear() from
        // replacing the HTTP error that gets returned.
        if (e.code() == 401) runCatching { session.clear() }
        Result.failure(e.toAppException())
    } catch (e: IOException) {
        // Any IOException becomes code 0 with a fixed message asking the user to check the
        // network, and the original exception is not kept.
        Result.failure(
            AppException(
                code = 0,
                message = "网络不可用：请检查网络后重试",
            ),
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the calling coroutine actually stops. This handler must stay
        // above the catch-all Exception handler, or cancellation would turn into a failed Result.
        throw e
    } catch (e: Exception) {
        // Anything else becomes code -1. If the exception has no message, its class name is used,
        // so an unexplained NullPointerException reads "NullPointerException".
        Result.failure(AppException(code = -1, message = e.message ?: e.javaClass.simpleName))
    }

    private fun HttpException.toAppException(): AppException {
        // The error body is read once here. A missing response or a read failure gives a null raw,
        // and parsing is then skipped.
        val raw = runCatching { response()?.errorBody()?.string() }.getOrNull()
        // A body that is not valid ApiErrorBody JSON yields null instead of throwing, so
        // error, message and retryAfterSec are all passed as null.
        val parsed = raw?.let { runCatching { ApiClient.json.decodeFromString<ApiErrorBody>(it) }.getOrNull() }
        // The HTTP status is always passed. The server error, message and retry delay are passed
        // only when the body parsed, and the mapping builds the user-facing text from them.
        val friendly = CommercialRules.commercialErrorMessage(
            code = code(),
            error = parsed?.error,
            message = parsed?.message,
            retryAfterSec = parsed?.retryAfterSec,
        )
        // The status code and the server's error string are both kept on the AppException, so
        // callers can branch on errorCode as well as on the HTTP code.
        return AppException(code = code(), message = friendly, errorCode = parsed?.error)
    }
}
