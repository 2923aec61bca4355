package com.garvolix.app.data

/**
 * Calls the API for enterprise requests and notices and wraps each result
 * through the shared error mapper.
 */
class AgreementRepository constructor(
    private val api: GarvoLixApi
) {
    suspend fun getEnterpriseRequest(id: String): Result<EnterpriseRequestResponse> = mapErrors {
        api.getEnterpriseRequest(id)
    }

    /**
     * The decision string is passed on without any check here, and the note is null when the
     * caller gives none.
     */
    suspend fun decideEnterpriseRequest(
        id: String,
        decision: String,
        note: String? = null
    ): Result<EnterpriseRequestResponse> = mapErrors {
        api.decideEnterpriseRequest(id, EnterpriseRequestDecisionRequest(decision, note))
    }

    /**
     * Submit and withdraw pass only the id, with no request body.
     */
    suspend fun submitEnterpriseRequest(id: String): Result<EnterpriseRequestResponse> = mapErrors {
        api.submitEnterpriseRequest(id)
    }

    suspend fun withdrawEnterpriseRequest(id: String): Result<EnterpriseRequestResponse> = mapErrors {
        api.withdrawEnterpriseRequest(id)
    }

    suspend fun createEnterpriseNotice(request: EnterpriseNoticeCreateRequest): Result<EnterpriseNoticeResponse> = mapErrors {
        api.createEnterpriseNotice(request)
    }

}
