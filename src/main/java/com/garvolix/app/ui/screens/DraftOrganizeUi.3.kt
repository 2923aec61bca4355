package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvolix.app.data.AmountCandidate
import com.garvolix.app.data.AmountSourceRef
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

// This part of the file holds one selectable row for an amount candidate: it draws the
// radio button, a headline built from the version label, and up to four source lines.
@Composable
fun AmountCandidateRow(
    candidate: AmountCandidate,
    selected: Boolean,
    onSelect: () -> Unit,
    testTag: String? = null,
) {
    val p = LocalGarvoLixPalette.current
    // Prefers a source label starting with "当前版本", else the first non-null label from any source.
    // If no source has a label, the headline is just candidate.display.
    val versionLabel = candidate.sources.firstOrNull { it.versionLabel?.startsWith("当前版本") == true }?.versionLabel
        ?: candidate.sources.firstNotNullOfOrNull { it.versionLabel }
    val headline = versionLabel?.let {
        when {
            // Whatever follows the "当前版本" prefix is kept and appended after the display value, so
            // extra text in the label still appears.
            it.startsWith("当前版本") -> "当前版本：${candidate.display}${it.removePrefix("当前版本")}"
            it.startsWith("前一版") -> "前一版：${candidate.display}（说错，已保留）"
            it.startsWith("第 2 版") -> "第 2 版：${candidate.display}（改口后，待确认以哪一版为准）"
            else -> "$it：${candidate.display}"
        }
    } ?: candidate.display

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) p.surface2 else p.surface,
                MaterialTheme.shapes.small,
            )
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The test tag goes on the radio button only, and only when one is given.
        RadioButton(
            selected = selected,
            onClick = onSelect,
            modifier = if (testTag != null) Modifier.testTag(testTag) else Modifier,
        )
        // weight(1f) makes the column take the space left after the radio button, so long text
        // wraps instead of pushing the row wider.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
            Text(
                headline,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = p.ink,
            )
            // At most four sources are listed; any beyond the fourth are not shown.
            for (s: AmountSourceRef in candidate.sources.take(4)) {
                Text(
                    "· ${s.label}" +
                        (if (s.confirmedBySpeaker) "（本人确认说过这句）" else "（待本人确认）") +
                        s.note?.let { " · $it" }.orEmpty(),
                    style = MaterialTheme.typography.labelSmall,
                    color = p.inkMuted,
                )
            }
        }
    }
}
