/*
 * Bundles the theme colours and a dark-mode flag into one value. The computed properties at the
 * end return existing fields rather than storing colours of their own.
 */
package com.garvolix.app.ui.theme

import androidx.compose.ui.graphics.Color

data class GarvoLixPalette(
    val bg: Color, val surface: Color, val surface2: Color, val surface3: Color,
    val ink: Color, val inkSoft: Color, val inkMuted: Color,
    val border: Color, val borderStrong: Color,
    val sealRed: Color, val sealRedDark: Color, val sealRedSoft: Color, val onSeal: Color,
    val pineGreen: Color, val pineGreenSoft: Color, val amber: Color, val amberSoft: Color,
    val hintBg: Color, val isDark: Boolean,
) {
    // Other names callers read for the colours above.
    val accent: Color get() = sealRed
    /**
     * accent, accentRed and seal all return sealRed, so changing sealRed recolours all three.
     */
    val accentRed: Color get() = sealRed
    val seal: Color get() = sealRed
    val sealRedStrong: Color get() = sealRedDark
    val gold: Color get() = amber
    val inkColor: Color get() = ink
    val inkFaded: Color get() = inkMuted
    /**
     * Both inkFaded and paperTaupe resolve to inkMuted.
     */
    val paperTaupe: Color get() = inkMuted
    val paperWarm: Color get() = surface2
    val paperLine: Color get() = border
    val line: Color get() = border
}
