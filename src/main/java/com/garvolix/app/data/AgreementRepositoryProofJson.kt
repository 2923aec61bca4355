/*
 * Fetches an agreement's proof by id and returns the whole response body as a string.
 */
package com.garvolix.app.data

internal suspend fun proofJson(repository: AgreementRepository, id: String): String {
    return repository.api.getAgreementProof(id).string()
}
