package com.garvolix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.garvolix.app.ui.GarvoLixAppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both system bars use dark icons (light appearance).
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        // Dark icons need light content behind both bars to stay readable.
        insets.isAppearanceLightStatusBars = true
        insets.isAppearanceLightNavigationBars = true
        setContent {
            // The root wraps the whole nav host in the theme the profile picks, so every
            // destination inherits it.
            GarvoLixAppRoot()
        }
    }
}
