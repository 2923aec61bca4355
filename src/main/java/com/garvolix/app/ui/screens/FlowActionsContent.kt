/*
 * Renders the enterprise-side workflow buttons for one agreement inside a FlowRow. It picks the
 * buttons by matching the agreement's status string, and each click passes a fixed action key to
 * model.advanceEnterprise. Every button reads uiState.value.busy during composition, so all of
 * them are disabled and re-enabled together as the busy flag changes. Each status check is a
 * separate if, and a status not named here renders no buttons.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.garvolix.app.data.Agreement
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton

/**
 * Holds only references passed in by the caller, so a fresh instance per recomposition carries no
 * state.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class FlowActionsContent(
    private val model: AgreementDetailViewModel,
    private val ag: Agreement,
    private val uiState: State<AgreementDetailUiState>,
) {
  @Composable
  operator fun FlowRowScope.invoke() {
              if (ag.status == "draft") {
                  PrimarySealButton(
                      text = "提交审批",
                      onClick = { model.advanceEnterprise("submit_approval") },
                      enabled = !uiState.value.busy,
                  )
              }
              // This status offers three routes (legal_sign, delegate_authorized,
              // return_to_business); only the first uses the primary style.
              if (ag.status == "pending_approval") {
                  PrimarySealButton(
                      text = "法代已确认（未盖章/未核验）",
                      onClick = { model.advanceEnterprise("legal_sign") },
                      enabled = !uiState.value.busy,
                  )
                  SecondaryPaperButton(
                      text = "转授权签署人",
                      onClick = { model.advanceEnterprise("delegate_authorized") },
                      enabled = !uiState.value.busy,
                  )
                  SecondaryPaperButton(
                      text = "退回修改",
                      onClick = { model.advanceEnterprise("return_to_business") },
                      enabled = !uiState.value.busy,
                  )
              }
              // Both statuses lead to the same apply_seal action, e.g. "legal_signed" matches the
              // list and shows exactly this one button.
              if (ag.status in listOf("pending_legal_sign", "legal_signed")) {
                  PrimarySealButton(
                      text = "用印申请（不实际用印）",
                      onClick = { model.advanceEnterprise("apply_seal") },
                      enabled = !uiState.value.busy,
                  )
              }
              if (ag.status == "sealed") {
                  PrimarySealButton(
                      text = "相对方已确认（未盖章/电子签未核验）",
                      onClick = { model.advanceEnterprise("counterparty_sign") },
                      enabled = !uiState.value.busy,
                  )
              }
  }
}
