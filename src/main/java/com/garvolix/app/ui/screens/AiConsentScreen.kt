/*
 * Shows a consent page before AI drafting. A card says that spoken content goes to the server for
 * transcription and arrangement, and that the draft must be checked item by item. Two buttons then
 * hand control back through onAgree or onUseDefaultInstead. The screen holds no state; the
 * caller's callbacks decide where each choice leads.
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.components.SubpageHeader
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/** AI 辅助起草前的同意页：同意后进入 AI 起草，或改用普通收条。 */
@Composable
fun AiConsentScreen(
    onAgree: () -> Unit,
    onUseDefaultInstead: () -> Unit,
    onBack: () -> Unit,
) {
    val p = LocalGarvoLixPalette.current
    Column(
        Modifier
            .fillMaxSize()
            .background(p.bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Back goes through onBack, which is separate from declining AI through
        // onUseDefaultInstead.
        SubpageHeader(title = "AI 辅助起草", onBack = onBack)
        PaperCard {
            Text("使用 AI 整理前请确认", style = MaterialTheme.typography.titleMedium, color = p.ink)
            Text(
                "AI 整理会把你说的内容发送给服务端转写与整理，生成的草稿需要你逐项核对确认，不构成法律意见。",
                style = MaterialTheme.typography.bodyMedium,
                color = p.inkSoft,
            )
        }
        // Both choices carry test tags for UI tests. Pressing either one only invokes its
        // callback; this screen stores nothing itself.
        PrimarySealButton("同意并使用 AI 整理", onAgree, Modifier.testTag("ai-consent-agree"))
        SecondaryPaperButton("不用 AI，改开普通收条", onUseDefaultInstead, Modifier.testTag("ai-consent-default"))
    }
}
