/*
 * Checks that GarvoLixTheme turns saved preset names into its composition locals: DARK yields
 * DarkGarvoLixPalette, ELDER a text scale of 20/16, and INK_SCREEN maps to LIGHT.
 */
package com.garvolix.app.ui.theme

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @Test
    fun themeFollowsTheValuesTheProfileSaves() {
        var palette: GarvoLixPalette? = null
        // The scale starts at 0, so the scale assertion passes only if the composition ran.
        var scale = 0f
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            GarvoLixTheme(ThemeModePreset.of("DARK"), TextSizePreset.of("ELDER")) {
                palette = LocalGarvoLixPalette.current
                scale = LocalTextScale.current
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DarkGarvoLixPalette, palette)
        assertEquals(20f / 16f, scale)
        assertEquals(ThemeModePreset.LIGHT, ThemeModePreset.of("INK_SCREEN"))
    }
}
