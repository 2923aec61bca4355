/*
 * Renders the typed-entry block of the agreement draft inside a column: a heading, an explanatory
 * note, a multi-line text field, a commit button and a hint that points to the microphone. The
 * field and the button both read s.draftInput. Each keystroke goes to vm.updateDraftInput. The
 * button hands the same text to vm.addTranscriptCard, marked as TYPED input.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.garvolix.app.data.RecordInputMode
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

/** 录入区：把这一段文字记到当前说话人名下。 */
class RecordInputContent(
    private val p: GarvoLixPalette,
    private val s: AgreementDraftState,
    private val vm: AgreementDraftViewModel,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(paperCard: ColumnScope) {
        // The column scope arrives as an argument because the class implements a plain function
        // type; with() restores it as receiver.
        with(paperCard) {
            Text(
                "把这一段说出来",
                style = MaterialTheme.typography.titleSmall,
                color = p.ink,
            )
            Text(
                "打字、系统语音、录音转写都一样：先记到「现在说话的人」名下，再由本人核对。不会变成匿名卡片。",
                style = MaterialTheme.typography.bodySmall,
                color = p.inkMuted,
            )
            // The field keeps no text of its own. It shows only s.draftInput, so typed characters
            // appear only once a state carrying the updated draftInput is passed to this class.
            OutlinedTextField(
                value = s.draftInput,
                onValueChange = vm::updateDraftInput,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("draft-input"),
                placeholder = { Text("在这里输入这一段话") },
                minLines = 3,
            )
            // The button stays disabled while the draft is empty or only whitespace. For example,
            // "  " keeps it off, so blank text never reaches addTranscriptCard from here.
            SecondaryPaperButton(
                label = "记下这一段文字",
                onClick = { vm.addTranscriptCard(s.draftInput, RecordInputMode.TYPED) },
                enabled = s.draftInput.isNotBlank(),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("add-transcript"),
            )
            // Only typed text is committed in this block. Spoken input uses the microphone
            // control, which this class never calls.
            Text(
                "说话请用底部话筒；打字后点上面按钮记下。",
                style = MaterialTheme.typography.bodySmall,
                color = p.inkMuted,
            )
        }
    }
}
