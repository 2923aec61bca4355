/*
 * Collapses whitespace, then strips the listed leading prefixes in repeated passes until none
 * match, falling back to the trimmed input when nothing remains.
 */
package com.garvolix.app.data

object RestatementComposer {
    private val leadingFillers = listOf(
        "就是……",
        "就是...",
        "就是，",
        "就是",
        "那个……",
        "那个...",
        "那个，",
        "嗯，",
        "嗯",
        "哦对，",
        "哦对",
        "还有，",
        "还有",
    )

    fun compose(raw: String): String {
        var text = raw.trim().replace(Regex("\\s+"), " ")
        var changed = true
        while (changed) {
            changed = false
            for (filler in leadingFillers) {
                if (text.startsWith(filler)) {
                    text = text.removePrefix(filler).trim()
                    changed = true
                }
            }
        }
        // For "嗯，就是", both prefixes are stripped and the text becomes blank, so "嗯，就是" is
        // returned.
        return text.ifBlank { raw.trim() }
    }
}
