package com.garvolix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wraps the [GarvoLixApi] calls and maps their failures into [Result].
 *
 * @param api the wire-client.
 */
class AgreementRepository(private val api: GarvoLixApi) {

    /**
     * Uploads raw bytes with kind, fileName and mimeType passed through untouched; unlike the list
     * filter, nothing here is trimmed or blank-checked.
     */
    suspend fun uploadCertMaterial(
        kind: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
    ): Result<CertMaterialResponse> = mapErrors {
        // Only a KtorClient can upload. Any other GarvoLixApi throws IllegalStateException from
        // error() inside the mapErrors block.
        when (api) {
            is KtorClient -> api.uploadCertMaterial(kind, fileName, mimeType, bytes)
            else -> error("uploadCertMaterial needs KtorClient (real bearer routing)")
        }
    }

    /**
     * Owner's persisted certification-material list. The optional [kind]
     * filter is trimmed; a blank one is sent as null.
     */
    suspend fun listCertMaterials(
        kind: String? = null,
        limit: Int = 50,
    ): Result<CertMaterialListResponse> = mapErrors { api.listCertMaterials(kind?.trim()?.takeIf { it.isNotBlank() }, limit) }

    /** Loads the bytes of a cert material on the IO dispatcher. */
    suspend fun certMaterialBytes(id: String): Result<ByteArray> = mapErrors {
        // Runs the fetch on the IO dispatcher so the whole byte array is never read on the
        // caller's thread.
        withContext(Dispatchers.IO) {
            // The same KtorClient-only check as the upload.
            when (api) {
                is KtorClient -> api.certMaterialBytes(id)
                else -> error("certMaterialBytes needs KtorClient (real bearer routing)")
            }
        }
    }

    /** Requests a signed URL for a cert material. */
    suspend fun createCertMaterialSignedUrl(
        id: String,
    ): Result<CertMaterialSignedUrlResponse> = mapErrors { api.createCertMaterialSignedUrl(id) }

    /** Deletes a cert material. */
    suspend fun deleteCertMaterial(id: String): Result<CertMaterialDeleteResponse> = mapErrors { api.deleteCertMaterial(id) }

    /** Submits a certification appeal with the trimmed [reason]. */
    suspend fun submitCertificationAppeal(reason: String): Result<CertAppealCreateResponse> = mapErrors { api.submitCertificationAppeal(CertAppealCreateRequest(reason = reason.trim())) }
}
