package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * 纸卡正文（A6）：选择通知单类型与说话人，逐句记下原话并由本人确认；
 * 所有记录都确认后才能整理成通知单。
 */
internal class PaperCardContent(
    private val vm: EnterpriseNoticesViewModel,
    private val sDelegate: State<EnterpriseNoticesState>,
    private val palette: GarvoLixPalette,
) {
   @Composable
   operator fun invoke(scope: ColumnScope) {
      Column(
         modifier = Modifier.padding(12.dp),
         verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
         Text(text = "1) 听原话（逐段、说话人、本人确认）", fontWeight = FontWeight.Bold)
         Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The first value of each pair is what noticeType stores and what the a6-type test tag
            // uses; the second is only the chip label.
            listOf(
               "offer" to "Offer",
               "settlement" to "结算单",
               "price_change" to "价格调整",
               "handover" to "交房",
            ).forEach { (t, label) ->
               FilterChip(
                  selected = sDelegate.value.noticeType == t,
                  // switching the type clears the previous draft text
                  onClick = { vm.set { copy(noticeType = t, titleDraft = "") } },
                  label = { Text(label) },
                  modifier = Modifier.testTag("a6-type-$t"),
               )
            }
         }
         OutlinedTextField(
            value = sDelegate.value.counterpart,
            onValueChange = { v -> vm.set { copy(counterpart = v) } },
            modifier = Modifier.fillMaxWidth().testTag("a6-counterpart"),
            label = { Text("对方") },
         )
         Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // speaker holds the displayed word itself, so both chips' selection checks and each
            // record's prefix depend on these exact strings.
            FilterChip(
               selected = sDelegate.value.speaker == "我",
               onClick = { vm.set { copy(speaker = "我") } },
               label = { Text("我") },
               modifier = Modifier.testTag("a6-speaker-me"),
            )
            FilterChip(
               selected = sDelegate.value.speaker == "相对方",
               onClick = { vm.set { copy(speaker = "相对方") } },
               label = { Text("相对方") },
               modifier = Modifier.testTag("a6-speaker-other"),
            )
         }
         OutlinedTextField(
            value = sDelegate.value.input,
            onValueChange = { v -> vm.set { copy(input = v) } },
            modifier = Modifier.fillMaxWidth().testTag("a6-input"),
            label = { Text("原话") },
         )
         SecondaryPaperButton(text = "记下这句话", onClick = vm::addRecord, modifier = Modifier.testTag("a6-add-record"))
         sDelegate.value.records.forEachIndexed { index, r ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
               // Each line reads as speaker, a full-width colon, then the text, e.g. "我：可以" for
               // speaker "我" and text "可以".
               Text(
                  text = r.speaker + "：" + r.text,
                  modifier = Modifier.weight(1f),
                  style = MaterialTheme.typography.bodySmall,
               )
               // Confirmation is by position in records, so the callback and the a6-confirm tag
               // both use the list index rather than any field of the record.
               if (!r.confirmed) {
                  SecondaryPaperButton(
                     text = "本人已确认",
                     onClick = { vm.confirmRecord(index) },
                     modifier = Modifier.testTag("a6-confirm-$index"),
                  )
               } else {
                  // A confirmed line shows this label instead of the button, so it cannot be
                  // confirmed twice from here.
                  Text(text = "已确认", color = palette.pineGreen, style = MaterialTheme.typography.labelSmall)
               }
            }
         }
         // organizing is only possible once every recorded line has been confirmed
         val records = sDelegate.value.records
         // Kotlin's all returns true for an empty list, so without isNotEmpty the button would be
         // enabled before any line has been recorded.
         PrimarySealButton(
            text = "整理成通知单",
            onClick = vm::confirmOrganizeRef,
            modifier = Modifier.testTag("a6-organize"),
            enabled = records.isNotEmpty() && records.all { it.confirmed },
         )
      }
   }
}
