/*
 * Renders the review panel for one format document: a template snapshot header and body, then each
 * key item shown either as confirmed or with its own confirm button. For a recipient whose
 * document is not yet "confirmed", it adds a personal-confirm button that unlocks once enough
 * items are confirmed, plus a question field and a submit button. Status "confirmed" and
 * "questioned" each add a result note. Every action goes through the view model, and the shared
 * busy flag disables the buttons while a call is in progress.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.FormatDocView
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

@Composable
internal fun FormatDocReviewContent(
    view: FormatDocView,
    palette: GarvoLixPalette,
    model: EnterpriseFormatViewModel,
    state: State<EnterpriseFormatState>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "模板快照：${view.templateKey} ${view.templateVersion}",
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("a5-snapshot"),
        )
        Text("【模拟模板/非法务定稿】", color = palette.sealRed, style = MaterialTheme.typography.bodySmall)
        Text(view.templateBody, style = MaterialTheme.typography.bodySmall)
        Text(
            "格式条款提示：格式文本不可修改；重点项逐项确认；如对条款有疑问可暂不确认/提出，平台不提供法律意见。",
            color = palette.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Text("重点项（逐项确认）", fontWeight = FontWeight.Bold)
        // Confirmation is looked up by item text, not by index, so two identical items share one
        // confirmation. For example, with three items of which two are confirmed, a recipient sees
        // two "confirmed" labels and one button.
        view.keyItems.forEachIndexed { i, k ->
            val done = view.itemConfirmations.contains(k)
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("${i + 1}. $k", modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodySmall)
                // A non-recipient, or any viewer once the status is "confirmed", sees nothing for
                // an unconfirmed item.
                if (done) {
                    Text("已确认", color = palette.pineGreen, style = MaterialTheme.typography.labelSmall)
                } else if (view.isRecipient && view.status != "confirmed") {
                    // The test tag uses the index, so tags stay distinct even when item texts
                    // repeat.
                    SecondaryPaperButton(
                        text = "确认该项",
                        onClick = { model.confirmItem(k) },
                        modifier = Modifier.testTag("a5-confirm-item-$i"),
                        enabled = !state.value.busy,
                    )
                }
            }
        }
        // This block also shows for status "questioned", so a recipient who asked a question can
        // still confirm later.
        if (view.isRecipient && view.status != "confirmed") {
            // Only the counts are compared. With three key items and three recorded confirmations
            // the button enables, so it checks how many confirmations exist, not which ones.
            PrimarySealButton(
                text = "个人确认（已逐项确认）",
                onClick = { model.personalConfirm() },
                modifier = Modifier.testTag("a5-personal-confirm"),
                enabled = view.itemConfirmations.size >= view.keyItems.size && !state.value.busy,
            )
            // The draft question lives in screen state rather than in the view, so each keystroke
            // is copied into state through the model.
            OutlinedTextField(
                value = state.value.question,
                onValueChange = { model.set { copy(question = it) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("a5-question"),
                label = { Text("问题") },
            )
            SecondaryPaperButton(
                text = "暂不确认/提问",
                onClick = { model.question() },
                modifier = Modifier.testTag("a5-question-submit"),
                enabled = !state.value.busy,
            )
        }
        // Status is matched as an exact string. Any other value shows neither this note nor the
        // questioned note.
        if (view.status == "confirmed") {
            Text("格式合同确认记录已生成（接收方已逐项确认）", color = palette.pineGreen)
            Text(
                "模拟模板：员工入职确认书｜非劳动合同/非合同/非法务定稿。本记录仅记录接收方对格式合同确认书重点项的确认；未经盖章/电子签，不构成合同生效、劳动关系/租赁关系成立、协商一致或法律意见，法律效力未核验。",
                color = palette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (view.status == "questioned") {
            Text("已记录问题/暂不确认（可稍后再确认）", color = palette.sealRed)
            // The question line is skipped when no question text exists.
            if (view.question != null) {
                Text("问题：${view.question}", style = MaterialTheme.typography.bodySmall)
            }
        }
        // Closing clears selected, which drops this document from the screen state.
        SecondaryPaperButton(
            text = "关闭",
            onClick = { model.set { copy(selected = null) } },
        )
    }
}
