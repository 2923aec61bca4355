/*
 * Shows a scrollable About page in the palette's colours. It has a header with back, then one card
 * with the app name, the build's version name and a button that opens the legal pages through the
 * supplied callback.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvolix.app.BuildConfig
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.components.SubpageHeader
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/** 关于 GarvoLix：版本与协议入口。 */
@Composable
fun AboutScreen(onBack: () -> Unit, onNavigateToLegal: () -> Unit) {
    val p = LocalGarvoLixPalette.current
    // verticalScroll comes before padding, so the 16dp inset scrolls with the content instead of
    // framing a fixed viewport.
    Column(
        Modifier
            .fillMaxSize()
            .background(p.bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SubpageHeader(title = "关于 GarvoLix", onBack = onBack)
        PaperCard {
            Text("GarvoLix 随身签", style = MaterialTheme.typography.titleMedium, color = p.ink)
            // The version comes from BuildConfig.VERSION_NAME, so it changes with each build, not
            // with runtime data.
            Text("版本 ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.bodySmall, color = p.inkMuted)
            SecondaryPaperButton("用户协议与隐私政策", onNavigateToLegal)
        }
    }
}
