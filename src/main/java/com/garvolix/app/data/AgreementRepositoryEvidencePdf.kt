/*
 * Downloads an agreement's evidence PDF by id and returns the whole response body as bytes.
 */
package com.garvolix.app.data

internal suspend fun evidencePdf(repository: AgreementRepository, id: String): ByteArray {
    return repository.api.downloadAgreementEvidencePdf(id).bytes()
}
