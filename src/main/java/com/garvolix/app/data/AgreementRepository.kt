package com.garvolix.app.data

import java.util.UUID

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
            // Trimmed text is sent, and whitespace-only input is dropped: " rent " is sent as
            // "rent", and "   " as null.
            val trimmedQ = q?.trim()?.takeIf { it.isNotBlank() }
            api.listAgreements(space = space, status = status, q = trimmedQ, limit = limit, offset = offset)
        }

    /** Creates an agreement, sending a fresh random key with each call. */
    suspend fun createAgreement(request: CreateAgreementRequest): Result<CreateAgreementResponse> =
        mapErrors {
            // The key is made inside this call, so calling again with the same request sends a
            // different key and is not tied to any earlier attempt.
            val key = UUID.randomUUID().toString()
            api.createAgreement(idempotencyKey = key, body = request)
        }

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
            // Spaces are trimmed, and a whitespace-only phone becomes null, so the invite carries
            // no guest phone.
            val phone = guestPhone?.trim()?.takeIf { it.isNotBlank() }
            api.createAgreementInvite(id, AgreementInviteRequest(guestPhone = phone, mode = mode))
        }

}
