/*
 * Renders the body of a completed record's card as four stacked texts in the caller's column. The
 * first two come from the record's completion data, with built-in fallback wording. The third
 * shows a completion time, and the last is fixed wording.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.ui.theme.GarvoLixPalette

// Completed-record card body: completion text, disclaimer, completion time and a closing note.
internal class CompletionSectionContent(
    private val rec: B2bPocRecordView,
    private val palette: GarvoLixPalette,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            rec.completion?.text.orEmpty().ifBlank { "双企业确认记录已生成（非合同；未盖章/电子签未核验）" },
            color = palette.pineGreen,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            rec.completion?.disclaimer.orEmpty().ifBlank { "本记录仅记录双方企业授权签署人对服务外包 POC 事实的确认；不是合同、不构成合同签署/生效、未盖章/电子签、法律效力未核验；不生成合同文件、证据链或对外证明。" },
            color = palette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "完成时间：${shortTime(rec.completion?.completedAt) ?: shortTime(rec.completedAt) ?: "—"}",
            color = palette.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "完成记录不代表合同签署/生效、未盖章/电子签，法律效力未核验；不进入 42 计数、不判 A7-4 通过。",
            color = palette.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
