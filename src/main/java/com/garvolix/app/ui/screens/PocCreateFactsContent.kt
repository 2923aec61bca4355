/*
 * Renders the POC facts section inside a column: a heading, then text fields for amount, service
 * period and service items, each showing a B2bPocState field. Every edit goes through
 * viewModel.set with a copy lambda, so the state keeps the typed text unchanged and no parsing or
 * checking happens here. A note names the fixed template. A demo button then overwrites all three
 * fact fields at once with sample values.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

/** “2) POC 事实” 段：金额 / 服务期间 / 服务项目 / 填入 A7-4 演示。 */
internal class PocCreateFactsContent(
    private val palette: GarvoLixPalette,
    private val state: B2bPocState,
    private val viewModel: B2bPocViewModel,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        paperCard: ColumnScope,
    ) {
        Text("2) POC 事实（可选；发起后由服务端固化快照）", color = palette.ink, style = MaterialTheme.typography.titleMedium)

        // The amount stays a raw string. The Decimal keyboard type is only a hint to the keyboard
        // and does not reject other text. The label says an empty amount blocks creation.
        OutlinedTextField(
            state.amountYuan,
            { v -> viewModel.set { copy(amountYuan = v) } },
            label = { Text("服务费金额（元；留空将阻止创建）") },
            modifier = Modifier.fillMaxWidth().testTag("a7-poc-amount"),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )

        // The period is free text, and this section does not check its format.
        OutlinedTextField(
            state.servicePeriod,
            { v -> viewModel.set { copy(servicePeriod = v) } },
            label = { Text("服务期间（picker-lite，文本）") },
            modifier = Modifier.fillMaxWidth().testTag("a7-poc-period"),
            singleLine = true
        )

        // Without singleLine, typed newlines are kept, and the label treats each line as one item.
        // minLines = 3 sets the field's minimum height.
        OutlinedTextField(
            state.serviceItemsText,
            { v -> viewModel.set { copy(serviceItemsText = v) } },
            label = { Text("服务项目（每行一项，picker-lite）") },
            modifier = Modifier.fillMaxWidth().testTag("a7-poc-items"),
            minLines = 3
        )

        Text(
            "模板：a7-4-service-outsourcing-poc（服务端固定正文/重点项/版本；企业不能自建或改正文）。",
            color = palette.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )

        // A single set call replaces the amount, period and items together. copy leaves every
        // other state field as it was.
        SecondaryPaperButton(
            text = "填入 A7-4 POC 示例事实（仅演示）",
            onClick = {
                viewModel.set { copy(
                    amountYuan = "50000",
                    servicePeriod = "2026-07-01 ~ 2026-12-31",
                    serviceItemsText = "数据治理与质量稽核\nA 系统只读接入与脱敏跑批\n分户账抽查与账实核对"
                ) }
            },
            modifier = Modifier.fillMaxWidth().testTag("a7-poc-fill-demo"),
        )
    }
}
