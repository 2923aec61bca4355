/*
 * Shows one invoice inside a card column. It renders a header row with a label and a status, then
 * the invoice number and item name with fallback text when they are blank, then buyer and seller
 * details and three amounts from the supplied tax breakdown. All inputs come in as constructor
 * properties, and `invoke` must be called during composition. For issued invoices, a button writes
 * into two `MutableState` holders shared with the caller and is disabled while `uiState` reports
 * busy.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.InvoiceTaxBreakdown
import com.garvolix.app.data.InvoiceView
import com.garvolix.app.ui.components.FieldRow
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * Card content for one invoice; invoke it with the PaperCard's ColumnScope.
 */
class InvoiceCardContent(
    private val inv: InvoiceView,
    private val palette: GarvoLixPalette,
    private val calc: InvoiceTaxBreakdown,
    private val statusLower: String,
    private val uiState: State<InvoiceCenterUiState>,
    private val redFlushReason: MutableState<String>,
    private val pendingRedFlushInvoice: MutableState<InvoiceView?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // A null `mockLabel` falls back to the fixed notice text.
            Text(inv.mockLabel ?: "模拟数电票 / 税率以实际开票主体为准", color = palette.sealRedDark, style = MaterialTheme.typography.labelMedium)
            // The status is green only on an exact match with lowercase "issued"; any other value,
            // including an unrecognised one, shows amber.
            Text(
                CommercialRules.invoiceStatusLabel(inv.status),
                color = if (statusLower == "issued") palette.pineGreen else palette.amber,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
            )
        }
        // `isBlank` means a number of only spaces also gets the placeholder.
        Text("20 位发票号码：${if (inv.invoiceNo.isBlank()) "待税务平台回传" else inv.invoiceNo}", color = palette.ink, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold))
        Text("法定项目名称：${if (inv.itemName.isBlank()) "*信息技术服务*电子签约平台服务费" else inv.itemName}", color = palette.inkSoft, style = MaterialTheme.typography.bodySmall)
        FieldRow("购买方名称", if (inv.buyerName.isBlank()) "—" else inv.buyerName)
        // The buyer tax number is shown only through `maskTaxNo`, never raw.
        FieldRow("购买方税号", CommercialRules.maskTaxNo(inv.buyerTaxNo))
        Text("销售方：${inv.sellerName}（${inv.sellerTaxNo}）", color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
        // These amounts are cents formatted as yuan from `calc`, not recomputed from `inv`, so
        // they show whatever breakdown the caller passed.
        FieldRow("不含税额", CommercialRules.formatCentsYuan(calc.exclTaxCents))
        FieldRow("6% 示例税额", CommercialRules.formatCentsYuan(calc.taxCents))
        FieldRow("价税合计", CommercialRules.formatCentsYuan(calc.totalCents))
        // This check keeps the `!!` below from throwing, and it hides the row when no reason is
        // recorded.
        if (!inv.redFlushReason.isNullOrBlank()) {
            FieldRow("红冲原因", inv.redFlushReason!!)
        }
        if (statusLower == "issued") {
            // `remember(inv)` reuses one click lambda across recompositions and rebuilds it only
            // when a different invoice is passed.
            SecondaryPaperButton(
                text = "申请红冲",
                // Prefills a default reason and opens the red-flush dialog for this invoice
                onClick = remember(inv) {
                    {
                        // This replaces any earlier reason, so each request starts from the
                        // default text.
                        redFlushReason.value = "开票信息有误 / 订单退款需重开"
                        pendingRedFlushInvoice.value = inv
                    }
                },
                modifier = Modifier.testTag("invoice-red-flush-${inv.id}"),
                enabled = !uiState.value.busy,
            )
        }
        Text(
            "说明：数电票一经开具不可撤销，仅支持申请红冲后重新开具；税率以实际开票主体为准。",
            color = palette.inkMuted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
