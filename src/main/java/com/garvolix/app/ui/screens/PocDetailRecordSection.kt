/*
 * Builds the top block of a POC record's detail screen inside a Column. It shows a row with a
 * fixed label and a status pill, then the title, a shortened record ID, the sent and last-viewed
 * times, and a fixed notice that the record is not a contract. It reads only the fields of `rec`
 * and the colours in `p`, and keeps no state of its own.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.ui.theme.GarvoLixPalette

@Composable
internal fun ColumnScope.PocDetailRecordSection(rec: B2bPocRecordView, p: GarvoLixPalette) {
    // SpaceBetween keeps the label at the left edge and the pill at the right edge. Vertical
    // centring lines them up when their heights differ.
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text(
            "POC/非计分/非合同",
            color = p.sealRedDark,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
        PocStatusPill(pocStatusLabel(rec), rec.status)
    }
    // A blank or whitespace-only title falls back to the default heading. The test tag lets UI
    // tests find this Text.
    Text(
        rec.title.ifBlank { "服务外包双企业确认记录（POC/非合同）" },
        modifier = Modifier.testTag("a7-poc-detail-title"),
        color = p.ink,
        style = MaterialTheme.typography.titleLarge,
    )
    // Only the first 8 characters of the ID are shown, and the ellipsis is always added. For
    // example, "abc" would show as "abc…".
    Text(
        "记录 ID：${rec.id.take(8)}…",
        color = p.inkMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    // shortTime can return null. Each time falls back to "—" on its own, so a record that was sent
    // but never viewed shows the send time followed by "—".
    Text(
        "发起：${shortTime(rec.sentAt) ?: "—"} · 最近查看：${shortTime(rec.viewedAt) ?: "—"}",
        color = p.inkMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        "本记录非合同、不构成合同签署/生效；未盖章/电子签未核验；无真实企业/用印。",
        color = p.inkMuted,
        style = MaterialTheme.typography.bodySmall,
    )
}
