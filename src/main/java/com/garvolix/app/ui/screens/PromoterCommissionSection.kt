/*
 * Builds the body of a commission-list card as a composable lambda with a ColumnScope receiver,
 * which the caller places inside a column-based card. The lambda reads state.value while
 * composing, so the list redraws whenever that State changes. For each commission it computes a
 * tax breakdown from the item's resolved pre-tax, withheld and net cents through CommercialRules.
 * It then shows the masked user with the tier, a status label, three amount columns and an
 * optional reason line.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.CommercialRules
import com.garvolix.app.ui.components.EmptyBox
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.theme.GarvoLixPalette

/** Card content listing the promoter's commissions with their tax breakdown. */
internal fun promoterCommissionSectionContent(
    palette: GarvoLixPalette,
    state: State<PromoterCenterUiState>,
): @Composable ColumnScope.() -> Unit {
    // The content is returned uninvoked, so the State is read only when the caller composes it.
    return {
        Text(
            text = "佣金明细（仅脱敏用户与档位）",
            color = palette.ink,
            style = MaterialTheme.typography.titleMedium,
        )
        // The subtitle says promoters see only masked users and order tiers, never other people's
        // identities, agreement text or amounts.
        Text(
            text = "仅展示脱敏用户与订单档位，推广员不可见他人真实身份、协议正文与标的金额。",
            color = palette.inkMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        // An empty list shows a placeholder instead of the rows. It says entries appear once an
        // attributed user's paid service-fee order passes the observation period.
        if (state.value.commissions.isEmpty()) {
            EmptyBox("暂无佣金明细；归属用户完成付费服务费订单并过观察期后显示。")
        } else {
            for (item in state.value.commissions) {
                // The breakdown is computed again on every recomposition. The amounts shown below
                // come from it, not straight from the item's fields.
                val breakdown = CommercialRules.calculateCommissionTaxBreakdown(
                    item.resolvedPreTaxCents(),
                    item.resolvedTaxWithheldCents(),
                    item.resolvedNetCents(),
                )
                PaperCard {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                    ) {
                        Text(
                            text = item.resolvedMaskedUser() + " · " + item.resolvedTierName(),
                            color = palette.ink,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            text = CommercialRules.commissionStatusLabel(item.status),
                            color = palette.sealRedDark,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                    ) {
                        // Each column takes weight 1f, so the row splits into equal thirds after
                        // the 8dp gaps. The three columns show pre-tax, withheld and take-home
                        // amounts.
                        TaxMetricCol("税前", CommercialRules.formatCentsYuan(breakdown.preTaxCents), Modifier.weight(1f))
                        TaxMetricCol("预扣", CommercialRules.formatCentsYuan(breakdown.withholdingCents), Modifier.weight(1f))
                        TaxMetricCol("到手", CommercialRules.formatCentsYuan(breakdown.netCents), Modifier.weight(1f))
                    }
                    // The reason line is drawn only when resolvedReason returns a non-null value.
                    item.resolvedReason()?.let { reason: String ->
                        Text(
                            text = "说明：$reason",
                            color = palette.inkMuted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
