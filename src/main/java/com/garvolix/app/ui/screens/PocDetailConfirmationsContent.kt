/*
 * Renders the confirmation history of a POC record inside a column. After a heading, it shows a
 * placeholder when rec.confirmations is empty. Otherwise each entry gets a colored side-and-action
 * line, a detail line, and an optional note and template version line.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.data.EnterpriseCopy
import com.garvolix.app.ui.theme.GarvoLixPalette

/** “确认记录（服务端 append-only / 审计）” 段：逐条渲染本人确认/拒绝记录。 */
internal class PocDetailConfirmationsContent(
    private val palette: GarvoLixPalette,
    private val rec: B2bPocRecordView,
    private val state: B2bPocState,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        paperCard: ColumnScope,
    ) {
        Text("确认记录（服务端 append-only / 审计）", color = palette.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (rec.confirmations.isEmpty()) {
            Text("暂无确认记录", color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
        } else {
            rec.confirmations.forEach { c ->
                val side = sideName(state, rec, c.enterpriseId)
                // Only the exact string "decline" counts as a refusal. Any other action value,
                // including unknown ones, shows as a personal confirmation in pine green.
                val action = if (c.action == "decline") "拒绝" else "本人确认"
                Text("$side · $action", color = if (c.action == "decline") palette.sealRed else palette.pineGreen, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                // A null time or masked phone shows as a dash, and a blank role label falls back
                // to the raw actorRole.
                Text("时间：${shortTime(c.at) ?: "—"} · 操作人：${c.actorPhoneMasked ?: "—"} · 角色：${EnterpriseCopy.roleLabel(c.actorRole).ifBlank { c.actorRole }}", color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
                // Null or blank notes produce no line.
                c.note?.takeIf { it.isNotBlank() }?.let {
                    Text("备注/理由：$it", color = palette.inkSoft, style = MaterialTheme.typography.bodySmall)
                }
                // The version line appears only when jsonStr returns non-null for templateVersion
                // in the facts snapshot.
                jsonStr(c.factsSnapshot, "templateVersion")?.let {
                    Text("确认快照模板版本：$it", color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
