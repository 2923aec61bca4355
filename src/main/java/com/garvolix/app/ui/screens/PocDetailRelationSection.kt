/*
 * Builds the relationship and invitation part of a POC record's detail screen. It shows the
 * initiating and accepting enterprises by name and tags whichever one matches the current
 * enterprise from `state` as our side. After that come the invitation status, an acceptance line
 * when one exists, and a fixed note on who may act and confirm.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.data.EnterpriseCopy
import com.garvolix.app.ui.theme.GarvoLixPalette

@Composable
internal fun ColumnScope.PocDetailRelationSection(palette: GarvoLixPalette, state: B2bPocState, rec: B2bPocRecordView) {
    Text(
        "双企业关系 / 邀请",
        color = palette.ink,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
    val initName = enterpriseLabel(state, rec.relationship.initiatorEnterpriseId)
    // Each side is compared with myEnterpriseId on its own. If neither ID matches, no "(我方)"
    // marker appears. If both match, both lines get it.
    val isInit = myEnterpriseId(state) == rec.relationship.initiatorEnterpriseId
    Text(
        "发起方企业：$initName${if (isInit) "（我方）" else ""}",
        color = palette.ink,
        style = MaterialTheme.typography.bodyMedium,
    )
    val counterName = enterpriseLabel(state, rec.relationship.counterpartyEnterpriseId)
    val isCp = myEnterpriseId(state) == rec.relationship.counterpartyEnterpriseId
    Text(
        "接受方企业：$counterName${if (isCp) "（我方）" else ""}",
        color = palette.ink,
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        "邀请状态：${invitationLabel(rec)}",
        color = palette.sealRedDark,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The value is copied into a local so the null check smart-casts it. The whole acceptance line
    // appears only when acceptedAt is set.
    val at = rec.relationship.acceptedAt
    if (at != null) {
        // A null role becomes an empty string, so the role suffix is left out for both null and
        // blank roles. A null masked phone shows as "—".
        val role = rec.relationship.acceptedByRole ?: ""
        Text(
            "接受记录：${shortTime(at)} · 操作人 ${rec.relationship.acceptedByPhoneMasked ?: "—"}" +
                (if (role.isNotBlank()) "（${EnterpriseCopy.roleLabel(role)}）" else ""),
            color = palette.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // This notice is shown in every state, whether or not the invitation has been accepted.
    Text(
        "企业操作说明：发起/接受可由企业管理员或授权签署人操作；本人确认必须企业授权签署人本人，管理员/记录人/他方不可代确认。",
        color = palette.inkMuted,
        style = MaterialTheme.typography.bodySmall,
    )
}
