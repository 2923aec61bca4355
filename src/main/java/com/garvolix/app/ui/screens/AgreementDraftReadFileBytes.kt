/*
 * Reads the whole file into memory as bytes when invoked; the scope is unused and read failures
 * are thrown.
 */
package com.garvolix.app.ui.screens

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class AgreementDraftReadFileBytes(
    private val file: File,
) : suspend (CoroutineScope) -> ByteArray {
    override suspend operator fun invoke(p1: CoroutineScope): ByteArray = file.readBytes()
}
