/*
 * Renders the POC facts card from a record view: amount, service period, service items, an
 * optional snapshot-source line and a line of flag values. The snapshot line and the flags are
 * read from the record's facts through jsonStr, and any key that comes back null falls back to a
 * fixed default.
 */
package com.garvolix.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.data.ReceiptRepository.Companion.money
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.theme.GarvoLixPalette

/** POC 事实 + 标识快照。 */
@Composable
fun PocFactsSection(p: GarvoLixPalette, rec: B2bPocRecordView) {
    PaperCard(p) {
        Text("POC 事实（发起时服务端固化快照）", fontWeight = FontWeight.Bold, color = p.ink, style = MaterialTheme.typography.titleMedium)
        // Any amount that is zero or negative shows 未填写; for example, 0 cents gives 未填写 instead of
        // a formatted money value.
        Text(
            "金额：${if (rec.amountCents > 0) money(rec.amountCents) else "未填写"}（POC 事实，非合同价款）",
            style = MaterialTheme.typography.bodyMedium, color = p.ink
        )
        // An empty or whitespace-only period also shows 未填写.
        Text(
            "服务期：${rec.servicePeriod.ifBlank { "未填写" }}",
            style = MaterialTheme.typography.bodyMedium, color = p.ink
        )
        Text("服务项：", style = MaterialTheme.typography.bodyMedium, color = p.ink)
        if (rec.serviceItems.isEmpty()) {
            Text("未填写", style = MaterialTheme.typography.bodySmall, color = p.inkMuted)
        } else {
            rec.serviceItems.forEach { Text("· $it", style = MaterialTheme.typography.bodySmall, color = p.inkSoft) }
        }
        // The snapshot line appears only if source or time is non-null; a time with no source
        // prints server_snapshot as the source.
        val snapSource = jsonStr(rec.facts, "snapshotSource")
        val snapAt = shortTime(jsonStr(rec.facts, "snapshotAt"))
        if (snapSource != null || snapAt != null) {
            Text(
                "事实快照：${snapSource ?: "server_snapshot"}${if (snapAt != null) " · 固化于 $snapAt" else ""}",
                style = MaterialTheme.typography.bodySmall, color = p.inkMuted
            )
        }
        // Null values default to poc=true, scoring=false and nonContract=true, so a facts object
        // with none of these keys still shows all three.
        Text(
            "标识快照：poc=${jsonStr(rec.facts, "poc") ?: "true"} · " +
                "scoring=${jsonStr(rec.facts, "scoring") ?: "false"} · " +
                "nonContract=${jsonStr(rec.facts, "nonContract") ?: "true"}",
            style = MaterialTheme.typography.bodySmall, color = p.inkMuted
        )
    }
}
