/*
 * Downloads an agreement's cert material by id and returns the whole response body as bytes.
 */
package com.garvolix.app.data

internal suspend fun certMaterialBytes(repository: AgreementRepository, id: String): ByteArray {
    return repository.api.downloadCertMaterial(id).bytes()
}
