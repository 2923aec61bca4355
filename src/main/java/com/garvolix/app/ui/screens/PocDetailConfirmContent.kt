/*
 * Renders one card with the confirmation state of both enterprises in a POC relationship. One row
 * is shown for the initiator and one for the counterparty, and the row whose enterprise matches
 * the current user's enterprise is labelled as ours. The card ends with a fixed notice that a
 * recorded confirmation is only an in-app record, with seal, e-signature and legal effect
 * unverified.
 */
package com.garvolix.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.theme.GarvoLixPalette

/** 双方确认状态与「已本人确认」语义。 */
@Composable
fun PocConfirmSection(p: GarvoLixPalette, state: B2bPocState, rec: B2bPocRecordView) {
    // A row gets the 我方 suffix only when its enterprise id equals this value.
    val mine = myEnterpriseId(state)
    PaperCard(p) {
        Text("双方确认状态", fontWeight = FontWeight.Bold, color = p.ink, style = MaterialTheme.typography.titleMedium)
        // Both rows take the same accepted flag from the relationship's acceptedAt; only
        // confirmedAt differs per side.
        ConfirmStatusRow(
            "发起方企业${if (mine == rec.relationship.initiatorEnterpriseId) "（我方）" else ""}",
            accepted = rec.relationship.acceptedAt != null,
            confirmedAt = rec.initiatorConfirmedAt
        )
        ConfirmStatusRow(
            "接受方企业${if (mine == rec.relationship.counterpartyEnterpriseId) "（我方）" else ""}",
            accepted = rec.relationship.acceptedAt != null,
            confirmedAt = rec.counterpartyConfirmedAt
        )
        Text(
            "「已本人确认」仅表示该企业授权签署人本人已在 App 内记录确认；未盖章/电子签未核验、法律效力未核验。",
            style = MaterialTheme.typography.bodySmall, color = p.inkMuted
        )
    }
}
