/*
 * Renders a declined record's card body: a red terminal-state header, then the reason and the
 * declining enterprise, then fixed wording saying the record cannot change further.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.ui.theme.GarvoLixPalette

// Declined-record card body: terminal status with a red header.
internal class DeclinedSectionContent(
    private val palette: GarvoLixPalette,
    private val rec: B2bPocRecordView,
    private val state: B2bPocState,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("已拒绝（终态）", color = palette.sealRed, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // Only null is replaced by a dash, so an empty reason string leaves nothing after the
        // label.
        Text("拒绝理由：" + (rec.declinedReason ?: "—"), color = palette.ink, style = MaterialTheme.typography.bodyMedium)
        // enterpriseLabel turns the declining enterprise id into the shown text, using the screen
        // state.
        Text("拒绝企业：" + enterpriseLabel(state, rec.declinedByEnterpriseId), color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
        Text("终态后不可再接受/确认/拒绝；如需重新记录，请由发起方重新发起新的 POC 记录（原记录不可改）。", color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
    }
}
