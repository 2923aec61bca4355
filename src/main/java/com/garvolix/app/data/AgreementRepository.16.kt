package com.garvolix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AgreementRepository(private val api: GarvoLixApi) {

    suspend fun getAgreementListening(id: String): Result<ListeningResponse> =
        mapErrors { api.getAgreementListening(id) }

    /**
     * By default this sends a plain confirmation, with text and reason left null unless the caller
     * supplies them.
     */
    suspend fun confirmAgreementListeningRecord(
        id: String,
        recordKey: String,
        versionIndex: Int,
        action: String = "confirm",
        text: String? = null,
        reason: String? = null
    ): Result<ListeningResponse> = mapErrors {
        api.confirmAgreementListeningRecord(
            id,
            recordKey,
            ListeningConfirmRequest(versionIndex, action, text, reason),
        )
    }

    suspend fun listListeningPending(): Result<ListeningPendingResponse> =
        mapErrors { api.getListeningPending() }

    /** Loads the proof JSON of an agreement on the IO dispatcher. */
    suspend fun proofJson(id: String): Result<String> = mapErrors {
        // Only this method switches dispatchers; the other calls run in the caller's coroutine
        // context.
        withContext(Dispatchers.IO) { fetchProofJson(id) }
    }
}
