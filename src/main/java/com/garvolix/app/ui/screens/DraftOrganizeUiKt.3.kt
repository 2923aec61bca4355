package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvolix.app.data.DraftClause
import com.garvolix.app.data.SourceKind
import com.garvolix.app.data.SourceTag
import com.garvolix.app.ui.components.ReadAloudSegment
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

@Composable
private fun ClauseCard(
    clause: DraftClause,
    index: Int,
    expanded: Boolean,
    onToggleTag: () -> Unit,
    onUpdate: (String?, String?) -> Unit,
    onRemove: () -> Unit,
) {
    val p = LocalGarvoLixPalette.current
    // User edits win; any source that is not a confirmed one is shown as app-inferred.
    val tag = if (clause.editedByUser) {
        SourceTag(SourceKind.USER_INPUT, clause.sourceText)
    } else when (clause.sourceKind) {
        SourceKind.ORIGINAL_CONFIRMED -> SourceTag(SourceKind.ORIGINAL_CONFIRMED, clause.sourceText)
        SourceKind.RELAYED_CONFIRMED -> SourceTag(SourceKind.RELAYED_CONFIRMED, clause.sourceText)
        else -> SourceTag(SourceKind.APP_INFERRED, clause.sourceText)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.surface2, MaterialTheme.shapes.small)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // The header follows confirmedSource rather than the computed tag, so a user-edited
            // confirmed clause still reads as confirmed here. index is zero-based; index 0
            // displays as clause 1.
            Text(
                "第 ${index + 1} 条" + if (clause.confirmedSource) "（本人确认过的原话）" else "（App 整理）",
                color = p.inkSoft,
                style = MaterialTheme.typography.labelMedium,
            )
            // Only clauses without a confirmed source can be deleted here; confirmed ones never
            // show the delete button.
            if (!clause.confirmedSource) TextButton(onClick = onRemove) { Text("删", color = p.inkMuted) }
        }
        SourceTagLine("clause-$index", tag, expanded, onToggleTag)
        // Each field passes null for the other argument, reporting only its own change.
        OutlinedTextField(value = clause.title, onValueChange = { onUpdate(it, null) }, modifier = Modifier.fillMaxWidth(), label = { Text("标题") })
        // Title and content are read as one segment, title first. Keys are positional, so removing
        // a clause shifts the keys of every later one.
        ReadAloudSegment(segmentKey = "draft_clause_$index", readText = "${clause.title}。${clause.content}") {
            OutlinedTextField(value = clause.content, onValueChange = { onUpdate(null, it) }, modifier = Modifier.fillMaxWidth(), label = { Text("内容") }, minLines = 2)
        }
    }
}
