/*
 * Lays out an order's title and labelled rows for order number, tax-inclusive amount, service
 * scope and optional remaining payment time.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.PaymentOrderSummary
import com.garvolix.app.ui.components.FieldRow
import com.garvolix.app.ui.theme.GarvoLixPalette

/** 订单区块内容（PaperCard 的 content）。 */
@Composable
internal fun ColumnScope.PaymentOrderCardContent(
  order: PaymentOrderSummary,
  palette: GarvoLixPalette,
  countdown: String,
) {
  // The title falls back from tier name to tier key to a fixed label when each is blank.
  Text(
    text = order.tierName.ifBlank { order.tierKey.ifBlank { "平台技术服务费" } },
    style = MaterialTheme.typography.titleSmall,
    color = palette.ink,
  )
  // A blank order number falls back to the id.
  FieldRow("订单号", order.orderNo.ifBlank { order.id })
  FieldRow("应付金额（含税）", CommercialRules.formatCentsYuan(order.amountCents))
  // 声明仅为平台技术服务费，不含协议标的款
  FieldRow("服务说明", "仅平台技术服务费，不含协议标的款；金额以服务端为准")
  // A blank countdown omits this row.
  if (countdown.isNotBlank()) {
    FieldRow("支付剩余时间", "$countdown（15 分钟未付自动关闭）")
  }
}
