/*
 * Uploads cert material as a multipart request: the bytes become a form part named file and kind
 * is sent as a plain-text part.
 */
package com.garvolix.app.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun uploadCertMaterial(
    repository: AgreementRepository,
    mimeType: String,
    fileName: String,
    bytes: ByteArray,
    kind: String,
): CertMaterialResponse {
    // OkHttp cannot parse a blank MIME type, so a blank value falls back to generic binary.
    val safeMime = mimeType.ifBlank { "application/octet-stream" }
    val body: RequestBody = bytes.toRequestBody(safeMime.toMediaType())
    // A blank file name is replaced by a default name.
    val part = MultipartBody.Part.createFormData("file", fileName.ifBlank { "material.bin" }, body)
    val kindBody: RequestBody = kind.toRequestBody("text/plain".toMediaType())
    return repository.api.uploadCertMaterial(kindBody, part)
}
