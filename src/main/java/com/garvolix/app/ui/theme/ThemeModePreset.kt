package com.garvolix.app.ui.theme

// 主题模式预设（跟随系统 / 浅色 / 深色）
enum class ThemeModePreset(val key: String, val label: String) {
    SYSTEM("system", "跟随系统"),
    LIGHT("light", "浅色宣纸"),
    DARK("dark", "深色暖墨");

    companion object {
        /**
         * A null or unknown key falls back to SYSTEM.
         */
        fun of(key: String?): ThemeModePreset =
            entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
