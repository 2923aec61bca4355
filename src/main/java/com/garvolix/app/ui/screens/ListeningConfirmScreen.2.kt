package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * Renders the confirmation list from the given state and routes taps and refreshes to the view
 * model.
 */
@Composable
private fun PendingListSection(
    state: ListeningConfirmUiState,
    vm: ListeningConfirmViewModel
) {
    val p = LocalGarvoLixPalette.current
    // While loading, only the spinner shows; returning here keeps the empty-state card from
    // appearing before any data has arrived.
    if (state.loading) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.Center
        ) {
            CircularProgressIndicator(color = p.sealRed)
        }
        return
    }
    // A null pending result becomes two empty lists, so it falls through to the empty-state card
    // instead of failing.
    val pending = state.pending?.items.orEmpty()
    val completed = state.pending?.completedItems.orEmpty()
    // Nothing to confirm and nothing completed: explain likely causes and offer a refresh.
    if (pending.isEmpty() && completed.isEmpty()) {
        PaperCard {
            Text(
                "当前手机号没有待本人确认的记录",
                color = p.ink,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "可能原因：① 已全部确认；② 当前登录不是该协议的参与者本人手机号；" +
                    "③ 协议还未同步听链。请核对参与者绑定手机号，必要时切换到本人账号。",
                color = p.inkSoft,
                style = MaterialTheme.typography.bodySmall
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryPaperButton("刷新", { vm.load() })
            }
        }
    }
    // The pending and completed sections are independent: both may render, pending first, and an
    // empty one adds no heading.
    if (pending.isNotEmpty()) {
        Text(
            "待我本人确认（${pending.size} 份）",
            color = p.ink,
            style = MaterialTheme.typography.titleMedium
        )
        pending.forEach { item ->
            PendingItemCard(item = item) { vm.selectPending(item) }
        }
    }
    if (completed.isNotEmpty()) {
        Text(
            "我已参与的已完成协议（可查看证明）",
            color = p.ink,
            style = MaterialTheme.typography.titleMedium
        )
        completed.forEach { item ->
            CompletedItemCard(item = item) { vm.selectCompleted(item) }
        }
    }
}
