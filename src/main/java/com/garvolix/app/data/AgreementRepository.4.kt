package com.garvolix.app.data

/**
 * Every api call goes through mapErrors, so each method hands callers a Result.
 */
class AgreementRepository(
    private val api: GarvoLixApi,
) {

    suspend fun getEnterprise(): Result<EnterpriseResponse> = mapErrors { api.getEnterprise() }

    suspend fun updateEnterprise(request: UpdateEnterpriseRequest): Result<EnterpriseResponse> =
        mapErrors { api.updateEnterprise(request) }

    /**
     * A null unreadOnly is passed to the api unchanged; limit defaults to 50.
     */
    suspend fun listMessages(unreadOnly: Boolean? = null, limit: Int = 50): Result<MessageList> =
        mapErrors { api.listMessages(unreadOnly, limit) }

    suspend fun readAllMessages(): Result<ReadAllResponse> = mapErrors { api.readAllMessages() }

    suspend fun readMessage(id: String): Result<ReadMessageResponse> =
        mapErrors { api.readMessage(id) }

    /**
     * Solicita a análise de concessões da IA para uma cláusula, na visão
     * da parte informada em [viewParty] (padrão: initiator).
     */
    suspend fun aiConcessions(
        clauseTitle: String,
        clauseText: String,
        viewParty: String = "initiator",
        amountCents: Long? = null,
    ): Result<AiConcessionResult> =
        mapErrors {
            // Only the response's result field is returned to callers.
            api.aiConcessions(
                AiConcessionRequest(
                    clauseTitle,
                    clauseText,
                    viewParty,
                    amountCents,
                ),
            ).result
        }
}
