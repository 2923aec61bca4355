package com.garvolix.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garvolix.app.data.CompletedListeningItem
import com.garvolix.app.data.ListeningPendingItem
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

private fun openPendingItem(vm: ListeningConfirmViewModel, item: ListeningPendingItem) {
  vm.open(item.agreementId)
}

private fun openCompletedItem(vm: ListeningConfirmViewModel, item: CompletedListeningItem) {
  // Completed items also pass completed = true with the title and evidence hash they already hold;
  // pending items pass only the id.
  vm.open(item.agreementId, completed = true, title = item.title, evidenceSha256 = item.evidenceSha256)
}

@Composable
private fun PendingItemCard(item: ListeningPendingItem, onClick: () -> Unit) {
  val p = LocalGarvoLixPalette.current
  // The test tag lets UI tests tell pending cards from completed ones.
  PaperCard(modifier = Modifier.testTag("listening-pending-item"), onClick = onClick) {
    Text(item.title, color = p.ink, style = MaterialTheme.typography.titleMedium)
    Text(
      "我的参与者：${item.myParticipant.name}（${item.myParticipant.role}）· 绑定手机号 ${item.myParticipant.boundPhoneMasked}",
      color = p.inkSoft,
      style = MaterialTheme.typography.bodySmall,
    )
    // Red while any of my records await confirmation, green at zero; the agreement-wide count
    // never changes the colour.
    Text(
      "我的待确认 ${item.myPendingCount} 条 / 我的记录 ${item.myRecordCount} 条 · 整份协议待确认 ${item.agreementPendingCount} 条",
      color = if (item.myPendingCount > 0) p.sealRedDark else p.pineGreen,
      style = MaterialTheme.typography.bodySmall,
    )
    // Preview at most the first three pending records
    item.pendingRecords.take(3).forEach { r ->
      Text(
        "· ${r.subjectName}：${r.rawText}",
        color = p.inkMuted,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 2,
      )
    }
    Text("去确认我的原话 →", color = p.sealRed, style = MaterialTheme.typography.bodyMedium)
  }
}

@Composable
private fun CompletedItemCard(item: CompletedListeningItem, onClick: () -> Unit) {
  val p = LocalGarvoLixPalette.current
  PaperCard(modifier = Modifier.testTag("listening-completed-item"), onClick = onClick) {
    Text(item.title, color = p.ink, style = MaterialTheme.typography.titleMedium)
    Text(
      "已完成（服务端 completed+evidence）· 我的参与者：${item.participantName}（${item.role}）",
      color = p.pineGreen,
      style = MaterialTheme.typography.bodySmall,
    )
    // Shown only when evidenceSha256 is non-null, cut to its first 24 characters plus an ellipsis,
    // so a 64-character hex digest shows 24.
    item.evidenceSha256?.let {
      Text(
        "evidence sha256：${it.take(24)}…",
        color = p.inkMuted,
        style = MaterialTheme.typography.labelSmall,
      )
    }
    Text("查看只读证明 →", color = p.sealRed, style = MaterialTheme.typography.bodyMedium)
  }
}
