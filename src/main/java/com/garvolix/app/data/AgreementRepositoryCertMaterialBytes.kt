package com.garvolix.app.data

internal suspend fun certMaterialBytes(repository: AgreementRepository, id: String): ByteArray {
    val response = repository.api.downloadCertMaterial(id)
    // Reads the entire download into memory before returning it.
    return response.bytes()
}
