/*
 * Renders the closed-order notice as three stacked texts: a title in ink, a seal-red explanation
 * that the order timed out and can be placed again, and a muted hint about returning to the order
 * list. Only the palette is held; there is no state or callback.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garvolix.app.ui.theme.GarvoLixPalette

class ClosedOrderContent(
    private val palette: GarvoLixPalette,
) {
    @Composable
    operator fun invoke(paperCard: ColumnScope) {
        Text("订单已关闭", color = palette.ink, style = MaterialTheme.typography.titleSmall)
        Text(
            "订单已超时关闭；可重新下单（关闭后到账走人工异常处理）。",
            color = palette.sealRedDark,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "关闭后可返回订单列表重新下单；关闭后到账走人工异常处理。",
            color = palette.inkMuted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
