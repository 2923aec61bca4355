package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvolix.app.data.AmountEvidence
import com.garvolix.app.data.UtteranceRecord
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

// Draws one utterance record with its confirmation, editing and correction controls.
@Composable
private fun RecordCard(
    record: UtteranceRecord,
    index: Int,
    activeSpeakerId: String,
    editing: Boolean,
    editingText: String,
    versionsExpanded: Boolean,
    vm: AgreementDraftViewModel,
) {
    val p = LocalGarvoLixPalette.current
    // Only the person a record is about may confirm, revise or pick its amount, and only while
    // they are the active speaker. Everyone else sees hand-over prompts or disabled buttons
    // instead.
    val isActiveSpeakerRecord = record.subjectId == activeSpeakerId
    // confirmedAt may be null. The clock text is then dropped from both captions through orEmpty.
    val confirmedClock = record.confirmedAt?.let { formatClock(it) }
    PaperCard(
        emphasized = !record.confirmed,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The index is zero-based, so the first record shows as 第 1 条.
            Text("第 ${index + 1} 条", style = MaterialTheme.typography.labelMedium, color = p.inkMuted)
            Text(
                when {
                    // Branch order matters: relayed is checked before confirmed, so relayed
                    // records always show the relay wording. The amount-chosen branch is reached
                    // only for unconfirmed, non-relayed records.
                    record.isRelayed() && record.confirmed -> "转述 · 本人已确认"
                    record.isRelayed() -> "转述 · 待本人确认"
                    record.confirmed -> "本人已确认"
                    // Choosing an amount version does not confirm the record. The label keeps both
                    // states visible until the subject confirms.
                    record.chosenAmountCents != null && record.correctionPairs.isNotEmpty() -> "记录待本人确认 · 金额版本已确认"
                    else -> "待本人确认"
                },
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                color = if (record.confirmed) p.pineGreen else p.sealRed,
            )
        }
        Text(
            "说话人：${record.spokenLabel()}",
            style = MaterialTheme.typography.titleSmall,
            color = p.ink,
        )
        if (record.isRelayed()) {
            Text(
                if (record.confirmed) {
                    "这是记录人替${record.subjectName}转述的，已由${record.subjectName}本人确认。"
                } else {
                    "这是记录人替${record.subjectName}转述的，要等${record.subjectName}本人确认。"
                },
                style = MaterialTheme.typography.bodySmall,
                color = if (record.confirmed) p.pineGreen else p.sealRed,
            )
            if (!record.confirmed) {
                Text(
                    "待${record.subjectName}本人确认",
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                    color = p.sealRed,
                )
            }
        }
        Text("原话：${record.rawText}", style = MaterialTheme.typography.bodyLarge, color = p.ink)
        Text(
            "记法：${record.inputMode.label}${confirmedClock?.let { " · 本人确认时间 $it" }.orEmpty()}",
            style = MaterialTheme.typography.bodySmall,
            color = p.inkMuted,
        )
        // 转述块
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(p.surface2, RoundedCornerShape(10.dp))
                .padding(10.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "我听到的是：${record.current.text}，对吗？",
                    style = MaterialTheme.typography.bodyMedium,
                    color = p.ink,
                )
                if (record.confirmed) {
                    Text(
                        "✓ 本人已确认：${record.confirmedByName}（本人操作）${confirmedClock?.let { " · $it" }.orEmpty()}",
                        style = MaterialTheme.typography.bodySmall,
                        color = p.pineGreen,
                    )
                }
            }
        }
        // Editing takes precedence, so confirm and keep-pending buttons are hidden while the
        // rewrite field is open.
        if (editing) {
            // 改写存档、再确认。
            OutlinedTextField(
                value = editingText,
                onValueChange = { vm.updateEditText(it) },
                modifier = Modifier.fillMaxWidth().testTag("edit-restatement"),
                label = { Text("改写：${record.subjectName}的意思") },
                minLines = 3,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryPaperButton(
                    text = "保存，再确认一次",
                    onClick = { vm.saveRestatementEdit() },
                    modifier = Modifier.weight(1f).testTag("save-restatement"),
                )
                TextButton(onClick = { vm.cancelEditRestatement() }) {
                    Text("放弃编辑", color = p.inkSoft)
                }
            }
        } else if (!record.confirmed) {
            // 待确认：
            if (isActiveSpeakerRecord) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryPaperButton(
                        text = "对，就是这个意思",
                        onClick = { vm.confirmRecord(record.id) },
                        modifier = Modifier.weight(1f).testTag("confirm-record-$index"),
                        labelStyle = MaterialTheme.typography.labelMedium,
                    )
                    SecondaryPaperButton(
                        text = "不对，我改",
                        onClick = { vm.startEditRestatement(record.id) },
                        modifier = Modifier.weight(1f).testTag("revise-record-$index"),
                        labelStyle = MaterialTheme.typography.labelMedium,
                    )
                }
                TextButton(onClick = { vm.markKeepPending(record.id) }) {
                    Text("先保留，稍后再核对", style = MaterialTheme.typography.labelSmall, color = p.inkMuted)
                }
            } else {
                // 对方待确认：记录人不能替他点确认。
                Text(
                    if (record.isRelayed()) {
                        "这句话是替${record.subjectName}说的，需要他本人确认；记录人不能替他点。"
                    } else {
                        "这条是${record.subjectName}的话，只能由${record.subjectName}本人确认；记录人不能替他点。"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = p.sealRed,
                )
                Text(
                    "请把手机交给${record.subjectName}本人核对。",
                    style = MaterialTheme.typography.bodySmall,
                    color = p.inkMuted,
                )
                SecondaryPaperButton(
                    text = "换 ${record.subjectName} 来核对",
                    onClick = { vm.selectSpeaker(record.subjectId) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // The negative editing check keeps the revise button from showing alongside the open edit
        // field when a confirmed record is being rewritten.
        if (!editing && record.confirmed) {
            // 已确认的记录也能由本人再改，前一版保留。
            if (isActiveSpeakerRecord) {
                Text(
                    "意思变了？可以再改一次，前一版会保留。",
                    style = MaterialTheme.typography.bodySmall,
                    color = p.inkMuted,
                )
                SecondaryPaperButton(
                    text = "不对，我改（保留前一版）",
                    onClick = { vm.startEditRestatement(record.id) },
                    modifier = Modifier.fillMaxWidth().testTag("revise-confirmed-$index"),
                    labelStyle = MaterialTheme.typography.labelMedium,
                )
            } else {
                Text(
                    "要改请把手机交给${record.subjectName}本人；记录人不能替他改。",
                    style = MaterialTheme.typography.bodySmall,
                    color = p.inkMuted,
                )
            }
        }
        // 金额改口
        if (record.correctionPairs.isNotEmpty()) {
            Text("改口：金额先说了错的一版，又改了", style = MaterialTheme.typography.labelMedium, color = p.sealRed)
            record.correctionPairs.forEach { pair ->
                Text(
                    "前一版 ${AmountEvidence.display(pair.beforeCents)}（说错，已保留） → 第 2 版 ${AmountEvidence.display(pair.afterCents)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = p.ink,
                )
            }
            // Once an amount is chosen, the choice buttons disappear and cannot be reopened from
            // this card.
            val chosen = record.chosenAmountCents
            if (chosen != null) {
                Text(
                    "当前版本：${AmountEvidence.display(chosen)}（第 2 版，" +
                        if (record.confirmed) "${record.chosenAmountByName}已确认）"
                        else "${record.chosenAmountByName}已选定为当前版本；本段记录仍需本人确认）",
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                    color = p.pineGreen,
                )
            } else {
                Text("以哪一版为准？", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium), color = p.sealRed)
                // Only the first correction pair is offered as a choice, even when several pairs
                // are listed above.
                val pair = record.correctionPairs.first()
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The choice buttons still render for a non-active speaker, but disabled, so
                    // both amounts stay readable.
                    SecondaryPaperButton(
                        text = "以 ${AmountEvidence.display(pair.afterCents)} 为准",
                        onClick = { vm.chooseAmountVersion(record.id, pair.afterCents) },
                        modifier = Modifier.weight(1f).testTag("choose-amount-after-$index"),
                        enabled = isActiveSpeakerRecord,
                    )
                    SecondaryPaperButton(
                        text = "以 ${AmountEvidence.display(pair.beforeCents)} 为准",
                        onClick = { vm.chooseAmountVersion(record.id, pair.beforeCents) },
                        modifier = Modifier.weight(1f).testTag("choose-amount-before-$index"),
                        enabled = isActiveSpeakerRecord,
                    )
                }
                if (!isActiveSpeakerRecord) {
                    Text("请把手机交给${record.subjectName}本人选，记录人不能替他选。", style = MaterialTheme.typography.bodySmall, color = p.sealRed)
                }
            }
        }
        // 前一版可回看
        if (record.revised) {
            TextButton(onClick = { vm.toggleVersions(record.id) }) {
                Text(
                    if (versionsExpanded) "收起前一版" else "查看前一版（第 ${record.versionCount - 1} 版 → 第 ${record.versionCount} 版）",
                    style = MaterialTheme.typography.labelMedium,
                    color = p.pineGreen,
                )
            }
            if (versionsExpanded) {
                // Every earlier version is labelled as replaced by the current versionCount, not
                // by the version that directly followed it.
                record.earlierVersions.forEach { v ->
                    Text("前一版（被第 ${record.versionCount} 版取代）：${v.text}", style = MaterialTheme.typography.bodySmall, color = p.inkSoft)
                }
                Text("第 ${record.versionCount} 版（当前）：${record.current.text}", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium), color = p.ink)
            }
        }
        // 说话人修正 / 删除
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The speaker picker is shown on every record, confirmed or not.
            TextButton(onClick = { vm.openSpeakerPicker(record.id) }) {
                Text("改说话人（本人自己改）", style = MaterialTheme.typography.labelSmall, color = p.inkSoft)
            }
            // Deletion is offered only before confirmation. Confirmed text can only be changed
            // through a revision, which keeps the earlier version.
            if (!record.confirmed) {
                TextButton(onClick = { vm.removeRecord(record.id) }) {
                    Text("本人删除", style = MaterialTheme.typography.labelSmall, color = p.inkMuted)
                }
            } else {
                Text("本人已确认的原话不能直接删；要改请本人点「不对，我改」。", style = MaterialTheme.typography.labelSmall, color = p.inkMuted)
            }
        }
    }
}
