package com.garvolix.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garvolix.app.data.ListeningViewer
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

@Composable
private fun ViewerCard(viewer: ListeningViewer?, selectedAgreementId: String?) {
    val p = LocalGarvoLixPalette.current
    PaperCard(highlighted = true) {
        Text(
            "当前操作人（以服务端登录会话为准）",
            style = MaterialTheme.typography.titleSmall,
            color = p.ink,
        )
        // 脱敏手机号：优先用 SessionStore 缓存，其次 viewer.phoneMasked
        val displayPhone = (com.garvolix.app.Graph.sessionStore.cachedPhone)
            ?.let { if (it.length == 11) it.take(3) + "****" + it.takeLast(4) else it }
            ?: viewer?.phoneMasked ?: "未登录"
        // The cached phone is masked only when it is exactly 11 characters, so "13812345678" shows
        // as "138****5678"; any other length is shown unmasked. viewer.phoneMasked is used only
        // when nothing is cached.
        Text(
            displayPhone,
            color = p.sealRed,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.testTag("listening-current-operator"),
        )
        // With no viewer, a selected agreement means the viewer is still loading; with no
        // selection, the user is told how to find a record.
        if (viewer != null) {
            Text(
                "身份：${roleText(viewer)}" +
                    (viewer.participantName?.let { " · $it" } ?: "") +
                    (viewer.participantRole?.let { "（$it）" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = p.inkSoft,
            )
            Text(
                "我的记录：${viewer.myConfirmedCount}/${viewer.myRecordCount} 已确认，" +
                    "待确认 ${viewer.myPendingCount} 条",
                style = MaterialTheme.typography.bodySmall,
                color = if (viewer.myPendingCount > 0) p.sealRedDark else p.pineGreen,
            )
            // This branch only changes the explanatory text, not which records are listed.
            if (viewer.canViewAll) {
                Text(
                    "你是发起人：可查看全链；只能确认自己的记录，不能代替其他参与者确认。",
                    style = MaterialTheme.typography.bodySmall,
                    color = p.inkSoft,
                )
            } else {
                Text(
                    "你只能查看/确认/改口自己的原话；其他人的记录不展示。",
                    style = MaterialTheme.typography.bodySmall,
                    color = p.inkSoft,
                )
            }
        } else if (selectedAgreementId != null) {
            Text("读取中…", style = MaterialTheme.typography.bodySmall, color = p.inkMuted)
        } else {
            Text(
                "在下方列表选择“待我本人确认”的协议；若列表为空，" +
                    "说明当前手机号没有待确认记录，请切换为参与者本人账号。",
                style = MaterialTheme.typography.bodySmall,
                color = p.inkSoft,
            )
        }
    }
}
