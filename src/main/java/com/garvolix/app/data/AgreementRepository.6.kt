package com.garvolix.app.data

// Enterprise certification and profile calls, which wrap the API in error mapping and
// trim or default their inputs.
class AgreementRepository(
    private val api: GarvoLixApi,
) {
    suspend fun enterpriseMe(): Result<EnterpriseMeResponse> = mapErrors { api.getEnterpriseMe() }

    suspend fun updateEnterpriseProfile(request: EnterpriseProfileRequest): Result<EnterpriseProfileResponse> =
        mapErrors { api.updateEnterpriseProfile(request) }

    /**
     * Sends the request as given, with no trimming or blank-to-null handling.
     */
    suspend fun submitEnterpriseCertification(request: EnterpriseCertSubmitRequest): Result<EnterpriseCertificationResponse> =
        mapErrors { api.submitEnterpriseCertification(request) }

    suspend fun mockReviewEnterpriseCertification(approve: Boolean, reason: String? = null): Result<EnterpriseCertificationResponse> =
        mapErrors { api.mockReviewEnterpriseCertification(EnterpriseMockReviewRequest(approve, reason)) }

    /**
     * Names and USCC are trimmed before sending, and a blank or whitespace-only optional name
     * becomes null, not an empty string. Material IDs pass through unchanged, and the declaration
     * counts as accepted unless the caller says otherwise.
     */
    suspend fun submitEnterpriseCertificationWithMaterials(
        companyName: String,
        uscc: String,
        legalRepName: String? = null,
        authorizedSignerName: String? = null,
        materialIds: List<String>,
        declarationAccepted: Boolean = true,
    ): Result<EnterpriseCertificationResponse> = mapErrors {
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

}
