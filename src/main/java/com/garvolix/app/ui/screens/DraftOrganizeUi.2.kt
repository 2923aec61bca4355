package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvolix.app.data.SourceKind
import com.garvolix.app.data.SourceTag
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

// Draws one source tag as a toggle button, with its detail lines shown below when expanded.
@Composable
fun SourceTagLine(
    key: String,
    tag: SourceTag,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val p = LocalGarvoLixPalette.current
    // The when has no else branch, so a new SourceKind won't compile until it gets a colour pair
    // here.
    val (bg, fg) = when (tag.kind) {
        // Both confirmed kinds share the green pair, so the chip doesn't show whether a
        // confirmation was original or relayed.
        SourceKind.ORIGINAL_CONFIRMED, SourceKind.RELAYED_CONFIRMED ->
            p.pineGreenSoft to p.pineGreen
        SourceKind.APP_INFERRED -> p.amberSoft to p.amber
        SourceKind.USER_INPUT -> p.surface2 to p.inkSoft
        SourceKind.NEEDS_CONFIRM -> p.sealRedSoft to p.sealRed
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        TextButton(onClick = onToggle) {
            // Background is applied before padding, so the tinted chip extends past the text by
            // the padding.
            Text(
                tag.text,
                style = MaterialTheme.typography.labelMedium,
                color = fg,
                modifier = Modifier
                    .background(bg, MaterialTheme.shapes.extraSmall)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
        // An expanded tag with no details draws nothing extra, so toggling it changes nothing
        // visible.
        if (expanded && tag.details.isNotEmpty()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(p.hintBg, MaterialTheme.shapes.small)
                    .padding(8.dp),
            ) {
                tag.details.forEach { d ->
                    Text(
                        d,
                        style = MaterialTheme.typography.labelSmall,
                        color = p.inkSoft,
                    )
                }
            }
        }
    }
}
