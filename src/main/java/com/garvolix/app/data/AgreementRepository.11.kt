package com.garvolix.app.data

/*
 * This file shows part 11 of 16 of the AgreementRepository class. This part holds the
 * suspend calls that list and register enterprise seals, confirm a counterparty's
 * agreement, create enterprise requests and list them. Each call runs through the
 * shared error-mapping helper declared in another part of the class.
 *
 * Members used here but declared elsewhere:
 *   private suspend fun <T> mapErrors(block: suspend () -> T): Result<T>
 */
class AgreementRepository(
    private val api: GarvoLixApi,
) {

    suspend fun listEnterpriseSeals(): Result<EnterpriseSealListResponse> =
        mapErrors { api.listEnterpriseSeals() }

    /**
     * The name is trimmed before it is sent, so surrounding spaces never reach the request;
     * sealType is passed through untouched.
     */
    suspend fun registerEnterpriseSeal(
        sealName: String,
        sealType: String = "registered",
    ): Result<EnterpriseSealResponse> =
        mapErrors { api.registerEnterpriseSeal(EnterpriseSealCreateRequest(sealName.trim(), sealType)) }

    suspend fun counterpartyConfirmAgreement(id: String): Result<EnterpriseCounterpartyConfirmResponse> =
        mapErrors { api.counterpartyConfirmAgreement(id) }

    suspend fun createEnterpriseRequest(request: EnterpriseRequestCreateRequest): Result<EnterpriseRequestResponse> =
        mapErrors { api.createEnterpriseRequest(request) }

    /**
     * Both values are forwarded unchecked, so a zero or negative limit reaches the API as given;
     * with no arguments the call asks for 50 "mine" requests.
     */
    suspend fun listEnterpriseRequests(scope: String = "mine", limit: Int = 50): Result<EnterpriseRequestListResponse> =
        mapErrors { api.listEnterpriseRequests(scope = scope, limit = limit) }

}
