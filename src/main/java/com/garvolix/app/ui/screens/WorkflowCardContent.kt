/*
 * Renders the enterprise workflow card body: a title followed by a FlowRow that holds the
 * status-dependent buttons from FlowActionsContent. The 8dp spacing applies both within a line and
 * between wrapped lines, so the buttons flow onto new lines when the width runs out.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.Agreement
import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * The opt-in covers the experimental FlowRow layout API used below.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class WorkflowCardContent(
    private val model: AgreementDetailViewModel,
  private val ag: Agreement,
  private val palette: GarvoLixPalette,
  private val uiState: State<AgreementDetailUiState>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
            Text("企业两段式流程操作", style = MaterialTheme.typography.titleMedium, color = palette.ink)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Calls FlowActionsContent's invoke on this FlowRowScope.
                with(FlowActionsContent(model, ag, uiState)) { invoke() }
            }
  }
}
