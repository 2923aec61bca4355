package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.components.SignaturePad

// MARK: PaperCard content

private class AgreementDetailPaperCardContent(
  private val ag: com.garvolix.app.data.Agreement,
  private val p: com.garvolix.app.ui.theme.GarvoLixPalette,
  private val sigState: com.garvolix.app.ui.components.SignaturePadState,
  private val vm: AgreementDetailViewModel,
  private val uiState: androidx.compose.runtime.State<AgreementDetailUiState>,
  private val declared: MutableState<Boolean>,
  private val showWithdrawConfirm: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {

  @Composable
  override fun invoke(paperCard: ColumnScope) {
    val isReceipt = ag.docKind == "receipt"
    val isSettlement = ag.docKind == "settlement_confirm"
    val settlementKind = when {
      !isSettlement -> com.garvolix.app.data.SettlementKind.GOODS
      // A settlement is treated as a deposit when the marker text appears in either the title or
      // the reason. Everything else falls back to GOODS, which only affects the settlement button
      // label.
      ag.title.contains("押金") || ag.reason.contains("押金") -> com.garvolix.app.data.SettlementKind.DEPOSIT
      else -> com.garvolix.app.data.SettlementKind.GOODS
    }
    Text(
      when {
        // A counterparty link takes precedence over the document kind, so receipts and settlements
        // with a link still show the personal-confirmation wording.
        uiState.value.counterpartyLink != null -> "个人确认"
        isReceipt -> "付款人确认已付（本人操作）"
        isSettlement -> "发起人确认（本人操作）"
        else -> "我方手写签署确认"
      },
      color = p.ink,
      style = MaterialTheme.typography.titleMedium,
    )
    SignaturePad(state = sigState, signerLabel = ag.initiatorAlias ?: "发起方")
    Row(verticalAlignment = Alignment.CenterVertically) {
      Checkbox(
        checked = declared.value,
        onCheckedChange = { declared.value = it },
        modifier = Modifier.testTag("detail-declare"),
      )
      Text(
        when {
          uiState.value.counterpartyLink != null ->
            "企业授权签署人已确认；请个人本人核对后确认。"
          isReceipt ->
            "我已核对收条内容，确认由付款人本人操作提交（收款人确认收到后生效）。"
          isSettlement ->
            "我已核对以上确认结果，确认由本人操作提交。"
          else -> "我已核对全文，确认手写签名为本人意愿。"
        },
        color = p.inkSoft,
        style = MaterialTheme.typography.bodySmall,
      )
    }
    PrimarySealButton(
      text = when {
        // While busy, the progress label replaces every kind-specific label.
        uiState.value.busy -> "提交中…"
        isReceipt -> "确认已付（付款人本人操作）"
        isSettlement -> com.garvolix.app.data.SettlementEvidence.initiatorConfirmLabel(settlementKind)
        else -> "确认并提交我方签署"
      },
      onClick = { vm.confirmSelf(sigState.exportPngBase64()) },
      enabled = !uiState.value.busy && declared.value,
    )
    SecondaryPaperButton(
      text = "撤回文书",
      onClick = { showWithdrawConfirm.value = true },
      enabled = !uiState.value.busy,
    )
  }
}
