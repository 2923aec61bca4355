/*
 * Renders an agreement's clauses inside the caller's Column: a heading whose text depends on
 * isReceipt, then each clause as a numbered title over softer body text.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garvolix.app.data.Agreement
import com.garvolix.app.ui.theme.GarvoLixPalette

@Composable
internal fun ColumnScope.AgreementClausesContent(isReceipt: Boolean, p: GarvoLixPalette, ag: Agreement) {
    Text(
        if (isReceipt) "收条内容" else "确认内容",
        color = p.ink, style = MaterialTheme.typography.titleMedium
    )
    // Numbering adds 1 to the zero-based index, so the first clause shows as "1."; an empty list
    // leaves only the heading.
    ag.clauses.forEachIndexed { idx, c ->
        Text("${idx + 1}. ${c.title}", color = p.ink, style = MaterialTheme.typography.titleSmall)
        Text(c.content, color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
    }
}
