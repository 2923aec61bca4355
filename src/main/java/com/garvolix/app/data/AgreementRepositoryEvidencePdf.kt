package com.garvolix.app.data

internal suspend fun evidencePdf(repository: AgreementRepository, id: String): ByteArray {
    val response = repository.api.downloadAgreementEvidencePdf(id)
    // The whole PDF is held in memory at once.
    return response.bytes()
}
