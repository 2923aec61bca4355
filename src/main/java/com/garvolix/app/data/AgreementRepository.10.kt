package com.garvolix.app.data

// Enterprise counterparty link calls: lookup, create, list, confirm and reject. Each one
// wraps its api call in mapErrors.
class AgreementRepository(
    private val api: GarvoLixApi,
) {
    suspend fun lookupEnterprise(uscc: String?, name: String?): Result<EnterpriseLookupResponse> = mapErrors {
        // Blank or whitespace-only uscc and name are sent as null, not as empty strings.
        api.lookupEnterprise(
            uscc = uscc?.trim()?.takeIf { it.isNotBlank() },
            name = name?.trim()?.takeIf { it.isNotBlank() },
        )
    }

    suspend fun createEnterpriseCounterpartyLink(request: EnterpriseLinkCreateRequest): Result<EnterpriseLinkResponse> = mapErrors {
        api.createEnterpriseCounterpartyLink(request)
    }

    suspend fun listEnterpriseCounterpartyLinks(agreementId: String? = null): Result<EnterpriseLinkListResponse> = mapErrors {
        api.listEnterpriseCounterpartyLinks(agreementId)
    }

    suspend fun confirmEnterpriseCounterpartyLink(id: String, signerMemberPhone: String): Result<EnterpriseLinkResponse> = mapErrors {
        // The phone is only trimmed, so a blank value still goes out as empty.
        api.confirmEnterpriseCounterpartyLink(id, EnterpriseLinkConfirmRequest(signerMemberPhone.trim()))
    }

    suspend fun rejectEnterpriseCounterpartyLink(id: String, reason: String): Result<EnterpriseLinkResponse> = mapErrors {
        // A reason that is blank after trimming is replaced with a fixed default text, so a
        // rejection never sends an empty reason.
        api.rejectEnterpriseCounterpartyLink(
            id,
            EnterpriseLinkRejectRequest(reason.trim().ifBlank { "企业拒绝关联" }),
        )
    }

}
