/*
 * Shows the counterparty-enterprise section of an agreement. A status line comes from the view
 * model's counterparty link. While a link can still be requested, an input and a submit button
 * appear, followed by a fixed note on the enterprise-side steps. The typed text lives in a
 * caller-owned MutableState, and submitting passes it to vm.requestCounterpartyLink.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.garvolix.app.data.Agreement
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

@Composable
internal fun ColumnScope.AgreementCounterpartyContent(
    p: GarvoLixPalette,
    ag: Agreement,
    enterpriseInput: MutableState<String>,
    vm: AgreementDetailViewModel,
    uiState: State<AgreementDetailUiState>,
) {
    Text("对方企业（A3 企业关联）", color = p.ink, style = MaterialTheme.typography.titleMedium)
    val link = uiState.value.counterpartyLink
    val status = link?.status
    // An unknown status falls back to the same prompt as having no link. A confirmed link splits
    // on the agreement's own status: guest_confirmed means the enterprise signer has confirmed and
    // the user's own confirmation is awaited.
    val linkSummary = when (status) {
        null -> "选择/填写对方企业"
        "pending" -> "等待企业确认关联"
        "confirmed" -> if (ag.status == "guest_confirmed") "企业授权签署人已确认，等待您个人确认" else "企业已确认关联，等待企业授权签署人确认"
        "rejected" -> "企业拒绝关联" + (link?.rejectReason?.let { "：$it" } ?: "")
        else -> "选择/填写对方企业"
    }
    Text(linkSummary, color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
    // Input is offered only when no link exists yet or the previous one was rejected
    if (link == null || link.status == "rejected") {
        OutlinedTextField(
            value = enterpriseInput.value,
            onValueChange = { enterpriseInput.value = it },
            label = enterpriseInputLabel(),
            modifier = Modifier.fillMaxWidth().testTag("enterprise-counterparty-input"),
        )
        // Disabled while uiState reports busy, so no new request can start until busy turns false.
        SecondaryPaperButton(
            label = "提交企业关联请求",
            onClick = { vm.requestCounterpartyLink(enterpriseInput.value) },
            modifier = Modifier.testTag("enterprise-link-submit"),
            enabled = !uiState.value.busy,
        )
    }
    Text(
        "企业侧：企业管理员在「企业认证/授权 → 对方企业待办」确认关联并指定授权签署人；签署人本人在企业空间确认，个人不能代企业签。",
        color = p.inkMuted,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Builds the label slot lambda that OutlinedTextField expects.
 */
private fun enterpriseInputLabel(): @Composable () -> Unit = { Text("对方企业名称或统一社会信用代码") }
