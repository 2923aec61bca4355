package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.ReadAloudSegment
import com.garvolix.app.ui.theme.GarvoLixPalette

// Legacy organize screen: the core-element card, the clause list (hidden in
// receipt mode), the error hint and the submit button.

@Composable
fun LegacyOrganizeContent(
    s: AgreementDraftState,
    p: GarvoLixPalette,
    vm: AgreementDraftViewModel,
    onCreated: (String) -> Unit,
    mode: String,
    space: String,
) {
  PaperCard {
    Text(
        "核对核心要素",
        style = MaterialTheme.typography.titleMedium,
        color = p.ink,
    )
    OutlinedTextField(
        value = s.title,
        onValueChange = vm::updateTitle,
        label = { Text("约定标题") },
        placeholder = { Text("如：小王借款约定") },
        modifier = Modifier.fillMaxWidth(),
    )
    // The decimal keyboard is only an input hint; pasted text still arrives as any string.
    OutlinedTextField(
        value = s.amountYuan,
        onValueChange = vm::updateAmountYuan,
        label = { Text("金额（元）") },
        placeholder = { Text("2000 或 2000 或 2,000.00") },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    OutlinedTextField(
        value = s.reason,
        onValueChange = vm::updateReason,
        label = { Text("约定缘由") },
        placeholder = { Text("如：借款 / 货款 / 服务费欠条") },
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = s.initiatorAlias,
        onValueChange = vm::updateInitiatorAlias,
        label = { Text("我的别名（甲方）") },
        modifier = Modifier.fillMaxWidth(),
    )
    // Unlike the other fields, this one writes through a generic copy of the state rather than a
    // dedicated updater.
    OutlinedTextField(
        value = s.counterparty,
        onValueChange = { text -> vm.update { it.copy(counterparty = text) } },
        label = { Text("交易对方（可选）") },
        placeholder = { Text("昵称或手机号") },
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = s.counterpartyPhone,
        onValueChange = vm::updateCounterpartyPhone,
        label = { Text("对方手机号（邀请签约）") },
        placeholder = { Text("11 位手机，便于对方在本应用接收邀请") },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
    )
  }
  // Clauses are hidden only when mode is exactly "receipt"; any other value, including an unknown
  // one, shows the clause card.
  if (mode != "receipt") {
    PaperCard {
      Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
            "条款",
            style = MaterialTheme.typography.titleMedium,
            color = p.ink,
        )
        TextButton(onClick = { vm.addEmptyClause() }) {
          Text("＋ 加一条", color = p.accent, fontWeight = FontWeight.SemiBold)
        }
      }

      // With no clauses the loop below renders nothing, so this note fills the card.
      if (s.clauses.isEmpty()) {
        Text(
            "暂无附加条款，可点击右上角「＋ 加一条」补充约定。",
            color = p.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
      }

      // Clauses are addressed by list index, so deleting one shifts every later clause down a
      // position and renumbers its "第 n 条" label.
      s.clauses.forEachIndexed { index, clause ->
        Column(
            Modifier
                .fillMaxWidth()
                .background(p.surface2, MaterialTheme.shapes.small)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          Row(
              Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.SpaceBetween,
              verticalAlignment = Alignment.CenterVertically,
          ) {
            Text(
                "第 ${index + 1} 条",
                style = MaterialTheme.typography.labelMedium,
                color = p.inkSoft,
            )
            TextButton(onClick = { vm.removeClause(index) }) {
              Text("删除", color = p.seal)
            }
          }
          OutlinedTextField(
              value = clause.title,
              onValueChange = { vm.updateClause(index, title = it) },
              label = { Text("标题") },
              modifier = Modifier.fillMaxWidth(),
          )
          // The segment id follows the clause's position, not its identity, so after a deletion
          // the same id names a different clause. The spoken text joins title and content with a
          // Chinese full stop; an empty title still yields a leading "。".
          ReadAloudSegment(
              segmentId = "draft_clause_$index",
              text = clause.title + "。" + clause.content,
          ) {
            OutlinedTextField(
                value = clause.content,
                onValueChange = { vm.updateClause(index, content = it) },
                label = { Text("内容") },
                modifier = Modifier.fillMaxWidth(),
            )
          }
        }
      }
    }
  }
  // The hint panel appears only when an error is set.
  s.error?.let { HintPanel(text = it, error = true) }
  // While busySave is true the button is disabled and its label changes, so a second tap cannot
  // start another submit.
  PrimarySealButton(
      label = if (s.busySave) "生成中…" else "生成文书并进入签署",
      onClick = { vm.submit(false, onCreated) },
      enabled = !s.busySave,
  )
}
