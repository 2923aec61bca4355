package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

@Composable
internal fun ColumnScope.EnterpriseRequestsPaperCardContent(
    vm: EnterpriseRequestsViewModel,
    stateDelegate: State<EnterpriseRequestsState>,
    palette: GarvoLixPalette,
) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("1) 听原话（逐段、说话人、本人确认）", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // These keys are stored in appType, compared for selection and embedded in test tags.
            // Changing one breaks any state or tests that hold the old value.
            listOf("leave", "reimbursement", "purchase_payment", "seal").forEach { t ->
                FilterChip(
                    selected = stateDelegate.value.appType == t,
                    // Picking a type also clears the error and the previous result.
                    onClick = {
                        vm.set { current ->
                            current.copy(formError = null, appType = t, generatedBody = "", organized = false)
                        }
                    },
                    label = { Text(appTypeLabel(t)) },
                    modifier = Modifier.testTag("a4-type-$t"),
                )
            }
        }
        OutlinedTextField(
            value = stateDelegate.value.counterpart,
            onValueChange = { v -> vm.set { current -> current.copy(counterpart = v) } },
            modifier = Modifier.fillMaxWidth().testTag("a4-counterpart"),
            label = { Text("对方名称（公司/门店/商户）") },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The speaker is stored as the same literal that each chip compares against. The two
            // chips read one field, so at most one is selected at a time.
            FilterChip(
                selected = stateDelegate.value.speaker == "我",
                onClick = { vm.set { current -> current.copy(speaker = "我") } },
                label = { Text("说话人：我") },
                modifier = Modifier.testTag("a4-speaker-me"),
            )
            FilterChip(
                selected = stateDelegate.value.speaker == "相对方",
                onClick = { vm.set { current -> current.copy(speaker = "相对方") } },
                label = { Text("相对方") },
                modifier = Modifier.testTag("a4-speaker-other"),
            )
        }
        // Editing the quote clears formError, but editing the counterpart does not. A stale error
        // stays visible until the quote or the type changes.
        OutlinedTextField(
            value = stateDelegate.value.input,
            onValueChange = { v -> vm.set { current -> current.copy(formError = null, input = v) } },
            modifier = Modifier.fillMaxWidth().testTag("a4-input"),
            label = { Text("记一段原话") },
        )
        SecondaryPaperButton(
            label = "记下这句话",
            onClick = vm::addRecord,
            modifier = Modifier.testTag("a4-add-record"),
        )
        stateDelegate.value.records.forEachIndexed { index, record ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "${record.speaker}：${record.text}",
                    modifier = Modifier.weight(1f),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
                if (!record.confirmed) {
                    SecondaryPaperButton(
                        label = "本人已确认",
                        onClick = { vm.confirmRecord(index) },
                        modifier = Modifier.testTag("a4-confirm-$index"),
                    )
                } else {
                    Text(
                        "已确认",
                        color = palette.pineGreen,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // The panel is shown only while formError is non-null.
        stateDelegate.value.formError?.let { err -> HintPanel(title = err, isError = true) }
        // The button stays disabled until there is at least one record and every record is
        // confirmed. The isNotEmpty check is needed because all() returns true on an empty list,
        // which would otherwise enable organizing with no records.
        PrimarySealButton(
            label = "整理成申请单",
            onClick = vm::organize,
            modifier = Modifier.testTag("a4-organize"),
            enabled = stateDelegate.value.records.let { records -> records.isNotEmpty() && records.all { it.confirmed } },
        )
    }
}
