/*
 * Renders an agreement's summary into the caller's Column as title, amount, reason, date, method,
 * initiator and counterparty, with the method label switched by isReceipt.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garvolix.app.data.Agreement
import com.garvolix.app.ui.theme.GarvoLixPalette

@Composable
internal fun ColumnScope.AgreementDetailsContent(ag: Agreement, p: GarvoLixPalette, isReceipt: Boolean) {
    Text(ag.title, color = p.ink, style = MaterialTheme.typography.titleLarge)
    // amountCents is divided by 100.0 and shown with two decimals in the default locale, so 12345
    // becomes ¥123.45.
    Text("¥${"%.2f".format(ag.amountCents / 100.0)}", color = p.sealRed, style = MaterialTheme.typography.headlineSmall)
    Text("事由：${ag.reason}", color = p.inkSoft, style = MaterialTheme.typography.bodyMedium)
    Text("发生日期：${ag.occurredOn}", color = p.inkSoft, style = MaterialTheme.typography.bodyMedium)
    Text((if (isReceipt) "支付方式：" else "履行方式：") + ag.method, color = p.inkSoft, style = MaterialTheme.typography.bodyMedium)
    // A null initiatorAlias falls back to a fixed placeholder label.
    Text("发起人：${ag.initiatorAlias ?: "发起方"}", color = p.inkSoft, style = MaterialTheme.typography.bodyMedium)
    Text("对方：${ag.counterparty}", color = p.inkSoft, style = MaterialTheme.typography.bodyMedium)
}
