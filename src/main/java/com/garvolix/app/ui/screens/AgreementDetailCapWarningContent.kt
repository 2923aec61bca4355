/*
 * Renders, inside a caller's Column, a red heading and a muted explanation that this amount is too
 * large for completion by in-person confirmation on one phone.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garvolix.app.ui.theme.GarvoLixPalette

@Composable
internal fun ColumnScope.AgreementCapWarningContent(p: GarvoLixPalette) {
    Text(
        "金额超过当面确认适用范围",
        color = p.sealRed,
        style = MaterialTheme.typography.titleMedium,
    )
    // The text gives the 5,000 yuan limit, but nothing here checks an amount, so the caller
    // decides when this shows.
    Text(
        "本批只为 ≤5,000 元提供“同一部手机当面确认”完成；这笔金额更高，不能走一部手机当面签直达完成（A1-5 金额待 OPN-05；A1-2 远程另决）。",
        color = p.inkSoft,
        style = MaterialTheme.typography.bodySmall,
    )
}
