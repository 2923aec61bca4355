package com.garvolix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import com.garvolix.app.data.ListeningChainView
import com.garvolix.app.data.ListeningViewer
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

// Lists each participant's confirmation progress inside a paper card.
@Composable
private fun ParticipantProgressCard(chain: ListeningChainView, viewer: ListeningViewer) {
    val p = LocalGarvoLixPalette.current
    // With no participants, no card is drawn at all rather than an empty one.
    if (chain.participants.isEmpty()) return
    PaperCard {
        Text(text = "全链参与者确认进度", color = p.ink, style = MaterialTheme.typography.titleSmall)
        chain.participants.forEach { participant ->
            val records = chain.records.filter { it.subjectParticipantKey == participant.participantKey }
            // Only the exact status "confirmed" counts; any other value is treated as pending.
            val confirmed = records.count { it.status == "confirmed" }
            // Green only when every record is confirmed and at least one exists, so a participant
            // with no records shows 0/0 in red.
            Text(
                text = "${participant.name}（${participant.role}）· ${participant.boundPhoneMasked ?: "未绑定手机号"} · $confirmed/${records.size} 已确认",
                color = if (records.isNotEmpty() && confirmed == records.size) p.pineGreen else p.sealRedDark,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // This footer always calls the viewer the initiator; viewer only supplies the masked
        // phone.
        Text(
            text = buildString {
                append("你是发起人；其他参与者的记录需其本人 OTP 登录确认。")
                append("当前窗口标识：")
                append(viewer.phoneMasked)
            },
            color = p.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
