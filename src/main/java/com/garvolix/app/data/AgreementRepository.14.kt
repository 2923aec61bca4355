package com.garvolix.app.data

/**
 * Repository for the GarvoLix backend. All functions are `suspend` and return
 * [Result]; each call to [api] is wrapped by [mapErrors].
 */
class AgreementRepository(
    private val api: GarvoLixApi = NetworkModule.garvoLixApi,
) {
    suspend fun listSentFormatDocs(): Result<FormatDocListResponse> = mapErrors {
        api.listSentFormatDocs()
    }

    suspend fun listFormatInbox(): Result<FormatDocListResponse> = mapErrors {
        api.listFormatInbox()
    }

    /**
     * Only the item key goes in the request body; the document itself is picked by id.
     */
    suspend fun confirmFormatItem(id: String, keyItem: String): Result<FormatDocResponse> = mapErrors {
        api.confirmFormatItem(id, FormatItemConfirmRequest(keyItem))
    }

    suspend fun confirmFormatDoc(id: String): Result<FormatDocResponse> = mapErrors {
        api.confirmFormatDoc(id)
    }

    /**
     * The question travels in a request body, while confirmFormatDoc sends the id alone.
     */
    suspend fun questionFormatDoc(id: String, question: String): Result<FormatDocResponse> = mapErrors {
        api.questionFormatDoc(id, FormatQuestionRequest(question))
    }

    /**
     * The caller builds the whole request, which is passed through as given.
     */
    suspend fun createAiSignoff(request: AiSignoffCreateRequest): Result<AiSignoffEventResponse> = mapErrors {
        api.createAiSignoff(request)
    }

}
