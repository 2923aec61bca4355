package com.garvolix.app.data

/** Thin wrapper over [GarvoLixApi] that runs each call through [mapErrors]. */
class AgreementRepository(private val api: GarvoLixApi) {

    suspend fun listSentAiSignoffs(): Result<AiSignoffListResponse> =
        mapErrors { api.listSentAiSignoffs() }

    suspend fun listAiSignoffInbox(): Result<AiSignoffListResponse> =
        mapErrors { api.listAiSignoffInbox() }

    /**
     * Needs both the sign-off id and the material id; neither is checked here.
     */
    suspend fun confirmAiSignoffMaterial(id: String, materialId: String): Result<AiSignoffEventResponse> =
        mapErrors { api.confirmAiSignoffMaterial(id, materialId) }

    /**
     * The decision string is forwarded as given, and reservation defaults to null so callers
     * without one can omit it.
     */
    suspend fun decideAiSignoff(
        id: String,
        decision: String,
        reservation: String? = null
    ): Result<AiSignoffEventResponse> = mapErrors {
        api.decideAiSignoff(id, AiSignoffDecisionRequest(decision, reservation))
    }

    suspend fun saveAgreementListening(id: String, request: ListeningSaveRequest): Result<ListeningResponse> =
        mapErrors { api.saveAgreementListening(id, request) }

}
