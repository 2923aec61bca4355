package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

// Part of the agreement confirmation screen: the section that shows the
// listening chain, the viewer's own records with their confirm, modify and
// reject actions, and the completion state. It uses ParticipantProgressCard,
// which is declared elsewhere in this file:
//   @Composable private fun ParticipantProgressCard(chain: ListeningChainView, viewer: ListeningViewer)
@Composable
private fun AgreementConfirmSection(
    state: ListeningConfirmUiState,
    viewModel: ListeningConfirmViewModel,
    onOpenAgreementDetail: (String) -> Unit,
) {
    val palette = LocalGarvoLixPalette.current
    val chain = state.chain
    val viewer = state.viewer

    // The spinner replaces the section only while nothing has loaded yet. Once a chain exists, a
    // later busy state keeps the content visible and only disables the action buttons.
    if (state.busy && chain == null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            CircularProgressIndicator(color = palette.sealRed)
        }
        return
    }

    // This is reached when loading is not running and the chain or viewer is still missing. The
    // screen then shows a hint and a refresh action instead of records.
    if (chain == null || viewer == null) {
        HintPanel(
            message = "本人确认链读取中或不可用；请刷新。",
            validation = true,
        )
        SecondaryPaperButton(
            label = "刷新",
            onClick = viewModel::refresh,
        )
        return
    }

    // There is no return here. The completion card sits above the records, and the rest of the
    // section still renders below it.
    if (state.selectedCompleted) {
        PaperCard(accent = true) {
            Text(
                text = "✓ 协议已完成（服务端 completed+evidence）",
                color = palette.pineGreen,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "已由参与者本人逐条确认；证明包只读，可独立复核（确认人=本人绑定手机号，脱敏；OTP≠实名）。",
                color = palette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
            state.selectedEvidenceSha?.let { sha256 ->
                Text(
                    text = "evidence sha256：$sha256",
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            SecondaryPaperButton(
                label = if (state.proofBusy) "读取证明中…" else "查看证明 JSON（只读）",
                onClick = {
                    val agreementId = state.selectedAgreementId ?: return@SecondaryPaperButton
                    viewModel.loadProof(agreementId)
                },
                enabled = !state.proofBusy,
                modifier = Modifier.fillMaxWidth().testTag("listening-view-proof"),
            )
            state.proofError?.let { proofError ->
                Text(
                    text = proofError,
                    color = palette.sealRed,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // 受限视角只展示本人的条目
    val myKey = viewer.participantKey
    val canSeeAll = viewer.canViewAll
    // A full viewer sees every record. Anyone else sees only records whose subject is their own
    // participant key. A null key always yields an empty list, which shows the hint below.
    val visibleRecords = chain.records.filter {
        canSeeAll || (myKey != null && it.subjectParticipantKey == myKey)
    }

    if (canSeeAll) {
        ParticipantProgressCard(chain = chain, viewer = viewer)
    }

    Text(
        text = if (canSeeAll) "全链原话与本人确认状态" else "我的原话（只显示/只可确认自己的）",
        color = palette.ink,
        style = MaterialTheme.typography.titleMedium,
    )

    if (visibleRecords.isEmpty()) {
        HintPanel(
            message = "没有可显示的原话记录：可能该协议还未同步听链，或你不是该协议的参与者。听链由发起人在生成协议时提交（参与者需填写本人手机号）。",
            validation = true,
        )
    }

    visibleRecords.forEach { record ->
        val isMine = myKey != null && record.subjectParticipantKey == myKey
        // The latest version is the one with the highest versionIndex, not the last entry in the
        // list.
        val latestVersion = record.versions.maxByOrNull { it.versionIndex }
        // With no versions, the index falls back to 0 and the displayed meaning falls back to
        // rawText.
        val latestIndex = latestVersion?.versionIndex ?: 0
        val currentMeaning = latestVersion?.text ?: record.rawText
        val confirmed = record.status == "confirmed"
        val isEditing = state.editingRecordKey == record.recordKey

        // The accent marks only the viewer's own records that are still unconfirmed.
        PaperCard(
            modifier = Modifier.testTag("listening-record-${record.recordKey}"),
            accent = !confirmed && isMine,
        ) {
            Text(
                text = buildString {
                    append(record.subjectName)
                    append(" 的原话")
                    // When the speaker differs from the subject, the label names who relayed the
                    // words.
                    if (record.saidByParticipantKey != record.subjectParticipantKey) {
                        append("（由 ${record.saidByName} 转述）")
                    } else {
                        append("（本人原话）")
                    }
                },
                color = palette.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "原话：${record.rawText}",
                color = palette.ink,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = "我听到的是：$currentMeaning",
                color = palette.inkSoft,
                style = MaterialTheme.typography.bodyMedium,
            )
            // versionIndex is zero-based, so the label adds 1. For example, indices 0 and 1 render
            // as "v1: … ｜ v2: …". Entries are joined in list order, not sorted.
            if (record.versions.size > 1) {
                Text(
                    text = "改口版本（旧版保留）：" +
                        record.versions.joinToString(" ｜ ") {
                            "v${it.versionIndex + 1}: ${it.text}"
                        },
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Rejected is tested before confirmed. Among several rejections, only the last one's
            // reason is shown. A null reason adds no suffix.
            if (record.status == "rejected") {
                val lastReject = record.confirmations.lastOrNull {
                    it.action == "reject"
                }
                Text(
                    text = buildString {
                        append("✕ 你已拒绝这条")
                        lastReject?.rejectionReason?.let { reason -> append("：$reason") }
                        append("（可改口或重新确认；拒绝记录/理由会保留在证明中）")
                    },
                    color = palette.sealRedDark,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (confirmed) {
                // When confirmedByName is null, the subject's name is shown instead.
                Text(
                    text = "✓ 已由 ${record.confirmedByName ?: record.subjectName} 本人确认",
                    color = palette.pineGreen,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (isMine && viewer.canConfirmOwn) {
                // 本人可确认：操作按钮在下方显示
            } else {
                Text(
                    text = "待 ${record.subjectName} 本人 OTP 登录后确认（记录人/发起人不能代确认）",
                    color = palette.sealRedDark,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Only an unconfirmed status is required, so a rejected record keeps its confirm,
            // modify and reject actions. This matches the "re-confirm" wording above.
            if (!confirmed && isMine && viewer.canConfirmOwn) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Passing latestIndex ties the confirmation to the exact version shown on this
                    // card.
                    PrimarySealButton(
                        label = "对，就是这个意思",
                        onClick = { viewModel.confirm(record.recordKey, latestIndex) },
                        enabled = !state.busy,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("listening-confirm-${record.recordKey}"),
                    )
                    // The edit box starts with the meaning currently displayed.
                    SecondaryPaperButton(
                        label = "不对，我改",
                        onClick = { viewModel.startModify(record.recordKey, currentMeaning) },
                        enabled = !state.busy,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("listening-modify-${record.recordKey}"),
                    )
                }
                SecondaryPaperButton(
                    label = "我拒绝这条（不是这个意思）",
                    onClick = { viewModel.startReject(record.recordKey) },
                    enabled = !state.busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("listening-reject-${record.recordKey}"),
                )

                // The edit panel opens only for the record whose key matches editingRecordKey in
                // state.
                if (isEditing) {
                    OutlinedTextField(
                        value = state.editingText,
                        onValueChange = viewModel::updateEditingText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("listening-modify-input"),
                        label = { Text("我的意思是") },
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        PrimarySealButton(
                            label = "提交改口并由本人确认",
                            onClick = {
                                viewModel.submitModify(record.recordKey, latestIndex)
                            },
                            enabled = !state.busy,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("listening-modify-submit"),
                        )
                        // Cancel has no busy check, so it stays usable while a request is running.
                        SecondaryPaperButton(
                            label = "取消",
                            onClick = viewModel::cancelEdit,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                // The reason panel opens only for the record whose key matches rejectRecordKey. It
                // is keyed separately from the edit panel.
                if (state.rejectRecordKey == record.recordKey) {
                    OutlinedTextField(
                        value = state.rejectReason,
                        onValueChange = viewModel::updateRejectReason,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("listening-reject-reason"),
                        label = { Text("拒绝理由") },
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The reject is tied to the same latestIndex the card displays.
                        PrimarySealButton(
                            label = "提交拒绝（本人操作）",
                            onClick = {
                                viewModel.submitReject(record.recordKey, latestIndex)
                            },
                            enabled = !state.busy,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("listening-reject-submit"),
                        )
                        SecondaryPaperButton(
                            label = "取消",
                            onClick = viewModel::cancelReject,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }

    // The hint requires at least one record of the viewer's own. With zero records it stays hidden
    // even though zero are pending.
    if (viewer.myPendingCount == 0 && viewer.myRecordCount > 0) {
        HintPanel(
            message = "我的记录已全部本人确认。若整份协议还有待确认项，请切换到下一位参与者；全部确认后由发起人完成协议。",
        )
    }

    // This card depends only on chain.allConfirmed. It can appear together with the completion
    // card above.
    if (chain.allConfirmed) {
        PaperCard(accent = true) {
            Text(
                text = "✓ 全部参与者已本人确认",
                color = palette.pineGreen,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "可以切换到发起人账号回详情完成协议；完成只认服务端 completed+evidence，旧会话不能继续确认。",
                color = palette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryPaperButton(
            label = "刷新服务端状态",
            onClick = viewModel::refresh,
            modifier = Modifier.weight(1f),
        )
        // Only the creator gets the detail button. If no agreement is selected, tapping it does
        // nothing.
        if (viewer.isCreator) {
            SecondaryPaperButton(
                label = "回详情/查看证明",
                onClick = {
                    state.selectedAgreementId?.let(onOpenAgreementDetail)
                },
                modifier = Modifier
                    .weight(1f)
                    .testTag("listening-open-detail"),
            )
        }
    }
}
