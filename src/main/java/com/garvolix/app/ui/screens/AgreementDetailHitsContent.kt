/*
 * Renders search results inside a column: a heading that reports either a not-found message
 * quoting the query or the number of hits, followed by one bulleted line per hit in list order.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garvolix.app.ui.theme.GarvoLixPalette

private class AgreementDetailHitsContent(
    private val hits: List<String>,
    private val query: String,
    private val palette: GarvoLixPalette,
) {
    @Composable
    fun ColumnScope.HitsContent() {
        // An empty hits list gives the not-found heading and no bullet lines; three hits give a
        // heading with the count 3 and three bullets.
        Text(
            if (hits.isEmpty()) "没有找到「$query」" else "找到 ${hits.size} 处",
            color = palette.ink,
            style = MaterialTheme.typography.titleSmall
        )
        hits.forEach {
            Text(
                "· $it",
                color = palette.inkSoft,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
