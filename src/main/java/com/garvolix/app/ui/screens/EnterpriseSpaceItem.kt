/*
 * Renders an enterprise header card inside a lazy list: the company name, the label of the active
 * role, a verification pill, and a wrapping row of chips with one chip per known role. The role
 * string passed in decides both the label and which chip is selected. Tapping a chip only calls
 * switchRole on the view model. The card holds no state, so a new selection appears only when the
 * caller recomposes with an updated role. A null entity yields an empty name and the unverified
 * pill.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * Ordered pairs of role code and display label. The order sets the chip order, and the first
 * entry, "business", also supplies the fallback label.
 */
private val ENTERPRISE_ROLES: List<Pair<String, String>> = listOf(
    "business" to "业务经办", "legal" to "法务", "legal_rep" to "法定代表人", "authorized_signer" to "授权签署人",
    "seal_keeper" to "印章保管", "admin" to "管理员", "format_issuer" to "格式发起人", "notice_sender" to "通知发送人",
)

/**
 * Linear lookup by code. An unknown or empty code falls back to the label of "business", so
 * "auditor" would show that label while no chip is selected for it.
 */
private fun roleLabel(role: String): String = ENTERPRISE_ROLES.firstOrNull { it.first == role }?.second ?: "业务经办"

/** Header card: company name, current role, verification badge and the role actions below. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.EnterpriseSpaceItem(
    entity: EnterpriseEntity?,
    palette: GarvoLixPalette,
    role: String,
    vm: EnterpriseSpaceViewModel,
) {
    PaperCard(
        elevated = true,
        content = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name column all remaining width, so the badge keeps its
                // natural size at the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = entity?.companyName ?: "",
                        color = palette.ink,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        text = "当前角色：${roleLabel(role)}",
                        color = palette.sealRed,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Comparing with true treats both a null entity and verified == false as
                // unverified.
                val verified = entity?.verified == true
                val verifiedBg = if (verified) {
                    palette.pineGreenSoft
                } else {
                    palette.surface2
                }
                val verifiedFg = if (verified) palette.pineGreen else palette.inkMuted
                // A 999.dp corner radius exceeds half the pill's height, so both ends render fully
                // round. The border uses the text colour at 25% alpha.
                Text(
                    text = if (verified) "人工审核通过（基于材料）" else "未认证",
                    modifier = Modifier
                        .background(verifiedBg, RoundedCornerShape(999.dp))
                        .border(
                            1.dp,
                            verifiedFg.copy(
                                alpha = 0.25f,
                            ),
                            RoundedCornerShape(999.dp),
                        )
                        .padding(10.dp, 4.dp),
                    color = verifiedFg,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = { RoleFlowContent(role, vm) },
            )
        },
    )
}

/** Role chips; tapping one switches the active enterprise role through the view model. */
@Composable
private fun RoleFlowContent(role: String, vm: EnterpriseSpaceViewModel) {
    // Each chip is selected only when its code equals role exactly.
    ENTERPRISE_ROLES.forEach { (code, label) ->
        FilterChip(selected = role == code, onClick = { vm.switchRole(code) }, label = { Text(label) })
    }
}
