/*
 * Lays out the body of one POC record's card inside a column: a header row with the status pill
 * and an optional amount, then the title, template and confirmation tally, the other enterprise
 * with send time, and a fixed footer hint. The shared B2bPocState decides which side of the
 * relationship counts as the other party.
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
import androidx.compose.ui.text.font.FontWeight
import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.data.ReceiptRepository.Companion.money
import com.garvolix.app.ui.theme.GarvoLixPalette

/** Content of a POC record's card in the POC list. */
@Composable
internal fun ColumnScope.PocListItemCardContent(
    rec: B2bPocRecordView,
    palette: GarvoLixPalette,
    state: B2bPocState,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PocStatusPill(label = pocStatusLabel(rec), status = rec.status)
        // The amount shows only for positive cents, so zero or negative amounts leave the pill
        // alone in the row.
        if (rec.amountCents > 0) {
            Text(
                text = money(rec.amountCents),
                color = palette.sealRed,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
    // A blank or whitespace-only title falls back to a fixed label.
    Text(
        rec.title.ifBlank { "服务外包双企业确认记录（POC/非合同）" },
        color = palette.ink,
        style = MaterialTheme.typography.titleMedium,
    )
    // Counts only confirmations whose action is exactly "confirm", out of two sides. One confirm
    // plus any other action reads 1/2.
    Text(
        "模板 ${rec.templateKey} ${rec.templateVersion} · 本人确认 ${rec.confirmations.count { it.action == "confirm" }}/2 方",
        color = palette.inkMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    // Only the side value "initiator" picks the counterparty enterprise; any other value picks the
    // initiator.
    val counterparty = if (sideOf(state, rec) == "initiator") rec.relationship.counterpartyEnterpriseId else rec.relationship.initiatorEnterpriseId
    // When shortTime returns null, the send-time suffix is left out of the line below.
    val sent = shortTime(rec.sentAt)
    Text(
        "对方企业：${enterpriseLabel(state, counterparty)}${if (sent == null) "" else " · 发起 $sent"}",
        color = palette.inkMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    Text("POC 记录 · 非合同 · 点击查看详情", color = palette.sealRedDark, style = MaterialTheme.typography.bodySmall)
}
