package com.garvolix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads the evidence PDF for a receipt as raw bytes. */
internal suspend fun evidencePdf(repository: ReceiptRepository, id: String): ByteArray =
    withContext(Dispatchers.IO) { repository.api.downloadEvidencePdf(id).bytes() }
