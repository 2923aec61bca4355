package com.garvolix.app.data

// This file shows part 8 of the AgreementRepository class. It holds the suspend calls that list
// and change enterprise members and certification appeals, each run through mapErrors.
// Member used here and declared in another part:
//   private suspend fun <T> mapErrors(block: suspend () -> T): Result<T>
class AgreementRepository(
    private val baseUrl: String = BuildConfig.GARVOLIX_API_BASE,
    private val apiKey: String = BuildConfig.GARVOLIX_API_KEY,
    tokenProvider: () -> String? = { null },
) {
    // tokenProvider is passed on as a function, not a value, so it can be asked again after
    // construction.
    private val api: GarvoLixApi =
        ApiClient.create(baseUrl, apiKey, tokenProvider = tokenProvider)

    suspend fun listMyCertificationAppeals(): Result<CertAppealListResponse> =
        mapErrors { api.listMyCertificationAppeals() }

    suspend fun listEnterpriseMembers(): Result<EnterpriseMemberListResponse> =
        mapErrors { api.listEnterpriseMembers() }

    suspend fun inviteEnterpriseMember(phone: String, name: String, role: String): Result<EnterpriseMemberResponse> =
        mapErrors {
            // Phone and name are trimmed before sending so leading or trailing spaces never reach
            // the request; role is passed unchanged.
            api.inviteEnterpriseMember(
                EnterpriseMemberInviteRequest(phone = phone.trim(), name = name.trim(), role = role),
            )
        }

    suspend fun acceptEnterpriseMember(id: String): Result<EnterpriseMemberResponse> =
        mapErrors { api.acceptEnterpriseMember(id) }

    // Every field defaults to null, so callers set only what they change, e.g.
    // patchEnterpriseMember(id, status = s) leaves role and extraRoles null.
    suspend fun patchEnterpriseMember(
        id: String,
        role: String? = null,
        status: String? = null,
        extraRoles: List<String>? = null,
    ): Result<EnterpriseOkResponse> =
        mapErrors {
            api.patchEnterpriseMember(
                id,
                EnterpriseMemberPatchRequest(role = role, status = status, extraRoles = extraRoles),
            )
        }
}
