/*
 * Renders, inside a parent column, a heading and a group of buttons that start new documents. Four
 * buttons, laid out in two rows of two, each pass a fixed kind key to onStartC2c; two full-width
 * buttons call onStartSettlement and onOpenListeningConfirm. Every button sets showMore to false
 * before firing its callback, so the state that owns the menu closes it whenever a choice is made.
 * Each button also carries a test tag for UI tests to find it.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * As a ColumnScope extension, it can only be called inside a Column, which stacks these items
 * vertically.
 */
@Composable
internal fun ColumnScope.NewDocumentMenuContent(
    p: GarvoLixPalette,
    onStartSettlement: () -> Unit,
    onOpenListeningConfirm: () -> Unit,
    onStartC2c: (String) -> Unit,
    showMore: MutableState<Boolean>,
) {
    Text(
        "\u53d1\u8d77\u4e2a\u4eba\u65b0\u6587\u4e66\uff08C2C / \u7ed3\u7b97 / \u62bc\u91d1 / \u5f53\u9762\u786e\u8ba4\uff09",
        style = MaterialTheme.typography.titleSmall,
        color = p.ink,
    )
    // Both buttons take weight 1f, so they split the width left after the 8 dp gap evenly; for
    // example, a 328 dp row gives each button 160 dp.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryPaperButton(
            text = "\u670d\u52a1",
            onClick = { showMore.value = false; onStartC2c("c2c_service") },
            modifier = Modifier.weight(1f).testTag("home-start-c2c-service"),
        )
        SecondaryPaperButton(
            text = "\u79df\u8d41",
            onClick = { showMore.value = false; onStartC2c("c2c_lease") },
            modifier = Modifier.weight(1f).testTag("home-start-c2c-lease"),
        )
    }
    // The gap between the two rows is 6 dp, slightly tighter than the 8 dp gaps before the
    // full-width buttons.
    Spacer(Modifier.height(6.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryPaperButton(
            text = "\u501f\u6b3e",
            onClick = { showMore.value = false; onStartC2c("c2c_loan") },
            modifier = Modifier.weight(1f).testTag("home-start-c2c-loan"),
        )
        SecondaryPaperButton(
            text = "\u4e70\u5356",
            onClick = { showMore.value = false; onStartC2c("c2c_sale") },
            modifier = Modifier.weight(1f).testTag("home-start-c2c-sale"),
        )
    }
    Spacer(Modifier.height(8.dp))
    // This button and the next take no argument, because each has its own callback.
    SecondaryPaperButton(
        text = "\u7ed3\u7b97\u786e\u8ba4 / \u62bc\u91d1\u9000\u8fd8",
        onClick = { showMore.value = false; onStartSettlement() },
        modifier = Modifier.fillMaxWidth().testTag("home-start-settlement"),
    )
    Spacer(Modifier.height(8.dp))
    SecondaryPaperButton(
        text = "\u5f53\u9762\u8f6e\u6d41\u786e\u8ba4\uff08\u53c2\u4e0e\u8005\u672c\u4eba OTP\uff09",
        onClick = { showMore.value = false; onOpenListeningConfirm() },
        modifier = Modifier.fillMaxWidth().testTag("home-listening-confirm"),
    )
}
