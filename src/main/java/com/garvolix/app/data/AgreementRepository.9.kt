package com.garvolix.app.data

// This file shows part of the class AgreementRepository. This part holds the suspending calls that manage
// enterprise members and authorizations, each forwarding to the API through the shared error mapper.
//
// Members used here but declared elsewhere in the class:
//   private suspend fun <T> mapErrors(block: suspend () -> T): Result<T>
class AgreementRepository(private val api: GarvoLixApi) {

    /**
     * Each call here forwards one API request unchanged inside mapErrors, so callers get a Result
     * to inspect rather than the raw API response.
     */
    suspend fun removeEnterpriseMember(id: String): Result<EnterpriseOkResponse> = mapErrors {
        api.removeEnterpriseMember(id)
    }

    suspend fun listEnterpriseAuthorizations(): Result<EnterpriseAuthorizationListResponse> = mapErrors {
        api.listEnterpriseAuthorizations()
    }

    /**
     * The request is sent exactly as given; nothing here checks or alters it first.
     */
    suspend fun createEnterpriseAuthorization(
        request: EnterpriseAuthorizationCreateRequest
    ): Result<EnterpriseAuthorizationResponse> = mapErrors {
        api.createEnterpriseAuthorization(request)
    }

    suspend fun acceptEnterpriseAuthorization(id: String): Result<EnterpriseAcceptResponse> = mapErrors {
        api.acceptEnterpriseAuthorization(id)
    }

    suspend fun revokeEnterpriseAuthorization(id: String): Result<EnterpriseOkResponse> = mapErrors {
        api.revokeEnterpriseAuthorization(id)
    }

}
