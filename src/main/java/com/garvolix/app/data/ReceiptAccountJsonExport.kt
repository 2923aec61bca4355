package com.garvolix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher, reads the whole body into memory and decodes it as UTF-8.
 */
suspend fun ReceiptRepository.exportAccountJson(): String =
    withContext(Dispatchers.IO) { api.exportAccount().bytes().toString(Charsets.UTF_8) }
