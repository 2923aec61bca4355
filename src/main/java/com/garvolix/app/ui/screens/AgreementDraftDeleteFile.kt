/*
 * Deletes the given file when invoked. Exceptions become a failed Result; otherwise the Result
 * holds the boolean from delete.
 */
package com.garvolix.app.ui.screens

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class AgreementDraftDeleteFile(
    private val file: File,
) : suspend (CoroutineScope) -> Result<Boolean> {
    override suspend operator fun invoke(p1: CoroutineScope): Result<Boolean> = runCatching { file.delete() }
}
