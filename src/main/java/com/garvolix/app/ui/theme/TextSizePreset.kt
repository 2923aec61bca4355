package com.garvolix.app.ui.theme

// ---------- 三档字号 ----------
enum class TextSizePreset(val key: String, val label: String, val scale: Float) {
    STANDARD("NORMAL", "标准 16", 1.00f),
    /**
     * Scales are relative to 16: 18/16 = 1.125, 20/16 = 1.25.
     */
    LARGE("LARGE", "大字 18", 18f / 16f),
    XL("ELDER", "超大 20", 20f / 16f);

    companion object {
        /**
         * Keys are the profile's fontScale values; a null or unknown key falls back to STANDARD.
         */
        fun of(key: String?): TextSizePreset = entries.firstOrNull { it.key == key } ?: STANDARD
    }
}
