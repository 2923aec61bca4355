/*
 * Builds the account privacy page on an AccountViewModel made from Graph.repository. One card
 * exports account data as selectable JSON; another deletes the account after a confirmation
 * dialog. The screen reads the view model's state and calls export, clearExport and delete. The
 * deleted flag leads to onLogout.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.components.SubpageHeader
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/** 账号隐私：导出账号数据、注销账号；注销成功后调用 onLogout。 */
@Composable
fun AccountScreen(onBack: () -> Unit, onLogout: () -> Unit) {
    // The factory runs only when no view model exists for this owner, so state survives
    // recomposition and configuration changes.
    val vm: AccountViewModel = viewModel(
        factory = viewModelFactory { initializer { AccountViewModel(Graph.repository) } }
    )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so
    // updates that arrive in the background appear on return.
    val state by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current
    // This uses remember, not rememberSaveable, so an open confirmation dialog closes if the
    // activity is recreated.
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // Keyed on deleted, the effect restarts whenever the flag changes and calls onLogout only when
    // it is true; a false value does nothing.
    LaunchedEffect(state.deleted) { if (state.deleted) onLogout() }

    Column(
        Modifier
            .fillMaxSize()
            .background(p.bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SubpageHeader(title = "账号隐私与数据导出", onBack = onBack)
        // A non-null error shows as one warning panel above both cards.
        state.error?.let { HintPanel(it, isWarning = true) }

        PaperCard {
            Text("导出我的数据", style = MaterialTheme.typography.titleMedium, color = p.ink)
            Text("以 JSON 文本导出账号下的数据，可长按选择复制。", style = MaterialTheme.typography.bodySmall, color = p.inkMuted)
            // The button is disabled while exporting, so a second export can't start from here
            // until the first finishes.
            SecondaryPaperButton(
                text = if (state.exporting) "导出中…" else "导出账号数据",
                onClick = { vm.export() },
                enabled = !state.exporting,
                modifier = Modifier.testTag("account-export"),
            )
            // The JSON shows while exported is non-null. SelectionContainer makes it selectable by
            // long press for copying.
            state.exported?.let { json ->
                SelectionContainer(Modifier.testTag("account-exported")) {
                    Text(json, style = MaterialTheme.typography.bodySmall, color = p.inkSoft)
                }
                TextButton(onClick = { vm.clearExport() }) { Text("清除导出内容") }
            }
        }

        PaperCard {
            Text("注销账号", style = MaterialTheme.typography.titleMedium, color = p.ink)
            Text("注销后账号数据将被删除，且无法恢复。", style = MaterialTheme.typography.bodySmall, color = p.inkMuted)
            // This button only opens the dialog; deletion starts from the dialog's confirm button.
            PrimarySealButton(
                text = if (state.deleting) "注销中…" else "注销账号",
                onClick = { showDeleteConfirm = true },
                enabled = !state.deleting,
                modifier = Modifier.testTag("account-delete"),
            )
        }
    }

    // Confirm hides the dialog before calling delete, so the dialog doesn't stay open while
    // deleting.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text("确认注销账号？") },
            text = { Text("注销后将退出登录，账号数据无法恢复。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm = false
                        vm.delete()
                    },
                    modifier = Modifier.testTag("account-delete-confirm"),
                ) { Text("确认注销") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("取消") }
            },
        )
    }
}
