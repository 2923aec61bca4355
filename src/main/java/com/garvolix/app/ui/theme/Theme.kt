/*
 * Builds the app's Compose theme from two fixed palettes, a rounded-corner set and a typography
 * whose sizes scale with a factor. GarvoLixTheme resolves the theme mode to light or dark, picks
 * the matching palette and maps its named colors onto Material 3 color roles. It publishes the
 * chosen palette and text scale through static composition locals, so descendants can read the raw
 * palette colors as well as the Material roles. It then wraps the content in MaterialTheme.
 * Outside this provider the locals fall back to the light palette and a scale of 1f.
 */
package com.garvolix.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 浅色调色板
val LightGarvoLixPalette = GarvoLixPalette(
    Color(0xFFF6F0E4),
    Color(0xFFFBF8F1),
    Color(0xFFF1E9DA),
    Color(0xFFE8DECC),
    Color(0xFF1F1A13),
    Color(0xFF453D31),
    Color(0xFF675C4B),
    Color(0xFFD8CBB5),
    Color(0xFF7E6F5C),
    Color(0xFFA3352A),
    Color(0xFF7C271E),
    Color(0xFFF4DED8),
    Color(0xFFFFF7F0),
    Color(0xFF2B6146),
    Color(0xFFE3EFE6),
    Color(0xFF754700),
    Color(0xFFF6E8D0),
    Color(0xFFF2EBDC),
    false
)

// 深色调色板
val DarkGarvoLixPalette = GarvoLixPalette(
    Color(0xFF14110D),
    Color(0xFF1D1913),
    Color(0xFF262019),
    Color(0xFF2E271F),
    Color(0xFFF4ECDD),
    Color(0xFFD9CCB9),
    Color(0xFFB6A68F),
    Color(0xFF3C3327),
    Color(0xFFA4937C),
    Color(0xFFE68A7E),
    Color(0xFFF0A89E),
    Color(0xFF3A211C),
    Color(0xFF2A110D),
    Color(0xFF8FCAA8),
    Color(0xFF1D2C23),
    Color(0xFFF0C27A),
    Color(0xFF2F2517),
    Color(0xFF252017),
    true
)

// 调色板 CompositionLocal
val LocalGarvoLixPalette = staticCompositionLocalOf { LightGarvoLixPalette }

// 字号预设
val LocalTextScale = staticCompositionLocalOf { 1f }

// 圆角统一
private val GarvoLixShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

// 构建 Typography（按 scale 缩放）
private fun buildTypography(scale: Float): Typography = Typography(
    headlineMedium = TextStyle(
        fontSize = (26f * scale).sp,
        fontWeight = FontWeight.Bold,
        lineHeight = (34f * scale).sp
    ),
    headlineSmall = TextStyle(
        fontSize = (22f * scale).sp,
        fontWeight = FontWeight.Bold,
        lineHeight = (30f * scale).sp
    ),
    titleLarge = TextStyle(
        fontSize = (20f * scale).sp,
        fontWeight = FontWeight.Bold,
        lineHeight = (28f * scale).sp
    ),
    titleMedium = TextStyle(
        fontSize = (18f * scale).sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = (25f * scale).sp
    ),
    titleSmall = TextStyle(
        fontSize = (15f * scale).sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = (21f * scale).sp
    ),
    bodyLarge = TextStyle(
        fontSize = (16f * scale).sp,
        fontWeight = FontWeight.Normal,
        lineHeight = (25f * scale).sp
    ),
    bodyMedium = TextStyle(
        fontSize = (15f * scale).sp,
        fontWeight = FontWeight.Normal,
        lineHeight = (23f * scale).sp
    ),
    bodySmall = TextStyle(
        fontSize = (13f * scale).sp,
        fontWeight = FontWeight.Normal,
        lineHeight = (20f * scale).sp
    ),
    labelLarge = TextStyle(
        fontSize = (16f * scale).sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = (20f * scale).sp
    ),
    labelMedium = TextStyle(
        fontSize = (13f * scale).sp,
        fontWeight = FontWeight.Medium,
        lineHeight = (18f * scale).sp
    ),
    labelSmall = TextStyle(
        fontSize = (12f * scale).sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        lineHeight = (16f * scale).sp
    )
)

/**
 * Recomputes the palette, color scheme and typography each time it recomposes, so a change to
 * either preset argument restyles the whole subtree.
 */
@Composable
fun GarvoLixTheme(
    themeMode: ThemeModePreset = ThemeModePreset.SYSTEM,
    textSize: TextSizePreset = TextSizePreset.STANDARD,
    content: @Composable () -> Unit
) {
    // This `when` covers every ThemeModePreset entry, so it needs no else branch; a new entry must
    // be added here before the code compiles.
    val darkTheme = when (themeMode) {
        // Only SYSTEM reads the device configuration; LIGHT and DARK ignore it entirely.
        ThemeModePreset.SYSTEM -> isSystemInDarkTheme()
        ThemeModePreset.LIGHT -> false
        ThemeModePreset.DARK -> true
    }
    // 按透射槽替换：印章红融入 primary；墨绿融入 secondary；金沙融入 tertiary
    val palette = if (darkTheme) DarkGarvoLixPalette else LightGarvoLixPalette
    // The two branches set the same roles from the same palette fields except for
    // onPrimaryContainer and onErrorContainer. Dark uses sealRed there and light uses sealRedDark.
    // Error roles reuse the seal-red roles, so errors share the primary colors. Roles not named
    // here, such as onTertiary, keep the defaults of darkColorScheme or lightColorScheme.
    val colorScheme = if (darkTheme) darkColorScheme(
        primary = palette.sealRed,
        onPrimary = palette.onSeal,
        primaryContainer = palette.sealRedSoft,
        onPrimaryContainer = palette.sealRed,
        secondary = palette.pineGreen,
        onSecondary = palette.onSeal,
        secondaryContainer = palette.pineGreenSoft,
        onSecondaryContainer = palette.pineGreen,
        tertiary = palette.amber,
        tertiaryContainer = palette.amberSoft,
        onTertiaryContainer = palette.amber,
        background = palette.bg,
        onBackground = palette.ink,
        surface = palette.surface,
        onSurface = palette.ink,
        surfaceVariant = palette.surface2,
        onSurfaceVariant = palette.inkMuted,
        error = palette.sealRed,
        onError = palette.onSeal,
        errorContainer = palette.sealRedSoft,
        onErrorContainer = palette.sealRed,
        outline = palette.border,
        outlineVariant = palette.borderStrong
    ) else lightColorScheme(
        primary = palette.sealRed,
        onPrimary = palette.onSeal,
        primaryContainer = palette.sealRedSoft,
        onPrimaryContainer = palette.sealRedDark,
        secondary = palette.pineGreen,
        onSecondary = palette.onSeal,
        secondaryContainer = palette.pineGreenSoft,
        onSecondaryContainer = palette.pineGreen,
        tertiary = palette.amber,
        tertiaryContainer = palette.amberSoft,
        onTertiaryContainer = palette.amber,
        background = palette.bg,
        onBackground = palette.ink,
        surface = palette.surface,
        onSurface = palette.ink,
        surfaceVariant = palette.surface2,
        onSurfaceVariant = palette.inkMuted,
        error = palette.sealRed,
        onError = palette.onSeal,
        errorContainer = palette.sealRedSoft,
        onErrorContainer = palette.sealRedDark,
        outline = palette.border,
        outlineVariant = palette.borderStrong
    )

    // Both font size and line height are multiplied by the same factor, so their ratio stays
    // fixed. For example, a scale of 1.2 turns bodyLarge from 16sp/25sp into 19.2sp/30sp.
    val scale = textSize.scale
    // These are static locals, so a new value recomposes the whole content rather than only the
    // readers. Providing the palette here is needed because the local's default is always the
    // light palette. Without this provider, readers in dark mode would still get light colors.
    CompositionLocalProvider(
        LocalGarvoLixPalette provides palette,
        LocalTextScale provides scale
    ) {
        // A fresh Typography is built from the scale on every pass, while the shapes are the
        // single shared GarvoLixShapes instance.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = buildTypography(scale),
            shapes = GarvoLixShapes,
            content = content
        )
    }
}
