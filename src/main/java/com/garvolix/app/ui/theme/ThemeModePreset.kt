package com.garvolix.app.ui.theme

// 主题模式预设（跟随系统 / 浅色 / 深色）
enum class ThemeModePreset(val key: String, val label: String) {
    SYSTEM("AUTO", "跟随系统"),
    LIGHT("PAPER", "浅色宣纸"),
    DARK("DARK", "深色暖墨");

    companion object {
        /**
         * Keys are the profile's themeMode values; INK_SCREEN (an e-ink screen) takes the light
         * paper, and a null or unknown key falls back to SYSTEM.
         */
        fun of(key: String?): ThemeModePreset =
            entries.firstOrNull { it.key == key } ?: if (key == "INK_SCREEN") LIGHT else SYSTEM
    }
}
