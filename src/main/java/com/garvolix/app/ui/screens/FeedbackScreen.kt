/*
 * Collects feedback through a form backed by FeedbackViewModel, created with Graph.repository.
 * Each edit goes to a view model handler, and the screen renders only what the collected state
 * holds. Once success is true, the form is replaced by a thank-you card whose button leaves
 * through onBack.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.components.SubpageHeader
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/** 意见反馈与客服：类别、内容、联系方式，提交后显示已收到。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    val vm: FeedbackViewModel = viewModel(
        factory = viewModelFactory { initializer { FeedbackViewModel(Graph.repository) } }
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current

    // imePadding comes before verticalScroll, so the scroll area ends above the keyboard and lower
    // fields can still be scrolled into view.
    Column(
        Modifier
            .fillMaxSize()
            .background(p.bg)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SubpageHeader(title = "意见反馈与客服", onBack = onBack)
        if (state.success) {
            PaperCard(Modifier.testTag("feedback-success")) {
                Text("已收到你的反馈，感谢！", style = MaterialTheme.typography.titleMedium, color = p.ink)
                SecondaryPaperButton("返回", onBack)
            }
            // Returning from the Column content skips the form, so no field is composed after a
            // successful submit.
            return@Column
        }
        PaperCard {
            Text("反馈类型", color = p.inkMuted, style = MaterialTheme.typography.labelMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The key goes to onCategory and the label is only shown. A chip is selected when
                // state.category equals its key, so a category matching none of the three leaves
                // no chip selected.
                listOf("suggestion" to "改进建议", "bug" to "遇到问题", "other" to "其他").forEach { (key, label) ->
                    FilterChip(
                        selected = state.category == key,
                        onClick = { vm.onCategory(key) },
                        label = { Text(label) },
                    )
                }
            }
            OutlinedTextField(
                value = state.content,
                onValueChange = { vm.onContent(it) },
                modifier = Modifier.fillMaxWidth().testTag("feedback-content"),
                label = { Text("说说遇到的情况（${state.content.length}/1000）") },
                minLines = 4,
            )
            OutlinedTextField(
                value = state.contact,
                onValueChange = { vm.onContact(it) },
                modifier = Modifier.fillMaxWidth().testTag("feedback-contact"),
                label = { Text("联系方式（选填）") },
                singleLine = true,
            )
            // The error shows inside the form card, just above the submit button.
            state.error?.let { HintPanel(it, isWarning = true) }
            // The button is disabled while submitting, so a second tap can't call submit until
            // submitting clears.
            PrimarySealButton(
                text = if (state.submitting) "提交中…" else "提交反馈",
                onClick = { vm.submit() },
                enabled = !state.submitting,
                modifier = Modifier.testTag("feedback-submit"),
            )
        }
    }
}
