/*
 * Fetches the account export off the main thread on the IO dispatcher and returns its body decoded
 * as UTF-8 text.
 */
package com.garvolix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportAccountJson(repository: ReceiptRepository): String =
    withContext(Dispatchers.IO) { repository.api.exportAccount().bytes().toString(Charsets.UTF_8) }
