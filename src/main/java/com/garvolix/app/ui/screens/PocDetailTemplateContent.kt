/*
 * Renders the server-fixed template card. It shows the template key and version, the full body
 * text, and a numbered list of key items. When there are no key items, a placeholder is shown in
 * place of the list.
 */
package com.garvolix.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.theme.GarvoLixPalette

/** 签约 POC — 服务端固定文本 / 重点项。 */
@Composable
fun PocTemplateSection(p: GarvoLixPalette, rec: B2bPocRecordView) {
    PaperCard(p) {
        Text("模板快照（服务端固定，客户端不可修改）", fontWeight = FontWeight.Bold, color = p.ink, style = MaterialTheme.typography.titleMedium)
        // Key and version are joined with " · ", for example a key and version v2 appear as key ·
        // v2.
        Text("${rec.templateKey} · ${rec.templateVersion}", style = MaterialTheme.typography.bodyMedium, color = p.sealRedDark)
        Text(rec.body, style = MaterialTheme.typography.bodySmall, color = p.inkSoft)
        // The heading shows the count even when it is 0, followed by the placeholder below.
        Text("重点项（${rec.keyItems.size} 项）", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium, color = p.ink)
        if (rec.keyItems.isEmpty()) {
            Text("暂无重点项", style = MaterialTheme.typography.bodySmall, color = p.inkMuted)
        } else {
            // Numbering is 1-based: the item at index 0 prints as "1. item".
            rec.keyItems.forEachIndexed { i, k ->
                Text("${i + 1}. $k", style = MaterialTheme.typography.bodySmall, color = p.inkSoft)
            }
        }
    }
}
