package com.garvolix.app.data

/**
 * Every call is wrapped in mapErrors, so each method returns a Result.
 */
class AgreementRepository(private val api: GarvoLixApi) {

    suspend fun listSentEnterpriseNotices(): Result<EnterpriseNoticeListResponse> =
        mapErrors { api.listSentEnterpriseNotices() }

    suspend fun listEnterpriseNoticeInbox(): Result<EnterpriseNoticeListResponse> =
        mapErrors { api.listEnterpriseNoticeInbox() }

    suspend fun ackEnterpriseNotice(id: String): Result<EnterpriseNoticeResponse> =
        mapErrors { api.ackEnterpriseNotice(id) }

    suspend fun objectEnterpriseNotice(
        id: String,
        reason: String,
    ): Result<EnterpriseNoticeResponse> = mapErrors {
        // The reason is trimmed before sending, so a whitespace-only reason goes out as an empty
        // string; the id is passed unchanged.
        api.objectEnterpriseNotice(id, EnterpriseNoticeObjectRequest(reason.trim()))
    }

    suspend fun listFormatTemplates(): Result<FormatTemplateListResponse> =
        mapErrors { api.listFormatTemplates() }

    suspend fun createFormatDoc(request: FormatDocCreateRequest): Result<FormatDocResponse> =
        mapErrors { api.createFormatDoc(request) }

}
