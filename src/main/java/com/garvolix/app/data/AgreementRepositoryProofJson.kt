package com.garvolix.app.data

internal suspend fun proofJson(repository: AgreementRepository, id: String): String {
    val response = repository.api.getAgreementProof(id)
    // string() reads the full body and decodes it with its declared charset.
    return response.string()
}
