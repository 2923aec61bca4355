/*
 * Renders the to-do card body from a HomeTodoSummary and picks one of two layouts by whether
 * totalPending is positive. Every inbox row is a SecondaryPaperButton whose click passes that
 * item's key to openTodoInbox. The caller owns the MutableState showTodoInboxes, and this code
 * only flips and reads it. Both toggle buttons invert it and the label composables read it, so one
 * click recomposes the label and the list of empty inboxes together.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

// Body of the home screen's to-do card: pending summary, inbox buttons and the toggle for empty inboxes.
internal class WorkspaceTodoCardContent(
    private val todoSummary: HomeTodoSummary,
    private val p: GarvoLixPalette,
    private val openTodoInbox: (String) -> Unit,
    private val showTodoInboxes: MutableState<Boolean>
) {
    /**
     * Emits its rows into whatever layout invokes it, so they stack in the caller's column in the
     * order written here.
     */
    @Composable
    operator fun invoke(paperCard: ColumnScope) {
        // A positive count shows the header, badge, active items and an optional toggle; zero
        // falls to the else branch, which can only ever list emptyItems.
        if (todoSummary.totalPending > 0) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("待我处理", color = p.ink, style = MaterialTheme.typography.titleMedium)
                // The 999.dp corner radius exceeds the label's height, so the badge is drawn with
                // fully rounded pill ends.
                Text(
                    "共 ${todoSummary.totalPending} 项待处理",
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(p.sealRedSoft)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    color = p.sealRed,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                )
            }

            // remember is keyed on the callback and the item, so the click lambda survives
            // recomposition and is rebuilt only when either changes; an item with key "a" always
            // calls openTodoInbox("a").
            todoSummary.activeItems.forEach { todo ->
                val openTodo = remember(openTodoInbox, todo) { { openTodoInbox(todo.key) } }
                SecondaryPaperButton(todo.label, openTodo, Modifier.fillMaxWidth().testTag(todo.testTag))
            }

            // The toggle appears here only when at least one inbox is empty; with none there is
            // nothing to reveal.
            if (todoSummary.emptyItems.isNotEmpty()) {
                // Inverting the shared state also recomposes every reader of showTodoInboxes.value
                // in this card.
                TextButton(
                    onClick = { showTodoInboxes.value = !showTodoInboxes.value },
                    modifier = Modifier.testTag("home-todo-toggle"),
                ) {
                    WorkspaceTodoToggleContent(
                        todoSummary = todoSummary,
                        p = p,
                        showTodoInboxes = showTodoInboxes,
                    )
                }
                // Empty inboxes are listed after the active ones and only while expanded.
                if (showTodoInboxes.value) {
                    todoSummary.emptyItems.forEach { todo ->
                        val openTodo = remember(openTodoInbox, todo) { { openTodoInbox(todo.key) } }
                        SecondaryPaperButton(todo.label, openTodo, Modifier.fillMaxWidth().testTag(todo.testTag))
                    }
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("待我处理：暂无待办", color = p.inkSoft, style = MaterialTheme.typography.bodyMedium)
                // The toggle is always shown in this branch, even when emptyItems is empty, in
                // which case expanding adds no rows.
                TextButton(
                    onClick = { showTodoInboxes.value = !showTodoInboxes.value },
                    modifier = Modifier.testTag("home-todo-toggle"),
                ) {
                    WorkspaceTodoToggleEmptyContent(
                        p = p,
                        showTodoInboxes = showTodoInboxes,
                    )
                }
            }
            if (showTodoInboxes.value) {
                todoSummary.emptyItems.forEach { todo ->
                    val openTodo = remember(openTodoInbox, todo) { { openTodoInbox(todo.key) } }
                    SecondaryPaperButton(todo.label, openTodo, Modifier.fillMaxWidth().testTag(todo.testTag))
                }
            }
        }
    }
}

// Toggle label while some inboxes have pending items: shows how many empty inboxes are hidden.
@Composable
private fun WorkspaceTodoToggleContent(
    todoSummary: HomeTodoSummary,
    p: GarvoLixPalette,
    showTodoInboxes: MutableState<Boolean>,
) {
    // With 3 empty inboxes and the list collapsed, the label embeds the count 3; once expanded it
    // switches to the collapse text.
    Text(
        if (showTodoInboxes.value) "收起无待办的收件箱" else "显示其余 ${todoSummary.emptyItems.size} 个收件箱",
        color = p.inkSoft,
        style = MaterialTheme.typography.labelMedium,
    )
}

// Toggle label while nothing is pending.
@Composable
private fun WorkspaceTodoToggleEmptyContent(
    p: GarvoLixPalette,
    showTodoInboxes: MutableState<Boolean>,
) {
    // No count is shown here, because the nothing-pending label does not use the summary.
    Text(
        if (showTodoInboxes.value) "收起" else "查看收件箱",
        color = p.inkSoft,
        style = MaterialTheme.typography.labelMedium,
    )
}
