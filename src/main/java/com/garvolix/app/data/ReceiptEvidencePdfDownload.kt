package com.garvolix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads the evidence PDF for a receipt as raw bytes. */
suspend fun ReceiptRepository.evidencePdf(id: String): ByteArray =
    withContext(Dispatchers.IO) { api.downloadEvidencePdf(id).bytes() }
