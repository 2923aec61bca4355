/*
 * Renders a list of enterprise authorizations with per-row actions, followed by a form for
 * creating a new one, inside the caller's column. The accept button on a row calls the view model
 * directly. The revoke button only writes that row's id into confirmRevokeId, so the actual revoke
 * is left to whatever observes that state. The three text fields read from authState and send
 * every edit back through model.set as a copied state, so they always display what the view model
 * holds.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.EnterpriseMeResponse
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton

@Composable
fun ColumnScope.EnterpriseAuthColumnContent(
    response: EnterpriseMeResponse,
    model: EnterpriseAuthViewModel,
    confirmRevokeId: MutableState<String?>,
    authState: State<EnterpriseAuthState>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("授权链（范围/金额/有效期/撤回）", fontWeight = FontWeight.Bold)
        // Rows appear in the order of response.authorizations, and an empty list leaves only the
        // heading and the form.
        for (a in response.authorizations) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // A null masked phone renders as an empty string before the first separator. The
                // cap is cents shown in yuan with two decimals; 12345 cents shows as 123.45 元.
                Text(
                    (a.memberPhoneMasked ?: "") + " · " + a.docKinds.joinToString("/") + " · " + a.status + " · 上限 " + (a.amountMaxCents / 100) + "." + (a.amountMaxCents % 100).toString().padStart(2, '0') + " 元",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Accept shows only on active rows whose acceptedAt is still null. An accepted
                    // active row shows only revoke, and a row with any other status shows no
                    // buttons.
                    if (a.status == "active" && a.acceptedAt == null) {
                        SecondaryPaperButton(
                            "接受授权",
                            onClick = { model.acceptAuthorization(a.id) },
                        )
                    }
                    // Nothing is revoked here: the row id is stored so a confirmation can be shown
                    // elsewhere, and tapping another row replaces any pending id.
                    if (a.status == "active") {
                        SecondaryPaperButton(
                            "撤回",
                            onClick = { confirmRevokeId.value = a.id },
                        )
                    }
                }
            }
        }
        OutlinedTextField(
            value = authState.value.authMemberPhone,
            onValueChange = { v -> model.set { it.copy(authMemberPhone = v) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("成员手机号") },
        )
        OutlinedTextField(
            value = authState.value.authDocKinds,
            onValueChange = { v -> model.set { it.copy(authDocKinds = v) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("文档类型") },
        )
        // The amount stays as raw text in yuan; no parsing or validation happens here, and every
        // keystroke goes into state as typed.
        OutlinedTextField(
            value = authState.value.authAmountYuan,
            onValueChange = { v -> model.set { it.copy(authAmountYuan = v) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("金额上限（元）") },
        )
        // createAuthorization gets no arguments from this call, so the phone, document kinds and
        // amount reach it only through the view model's state that the fields above write. The
        // button stays disabled while busy is true.
        PrimarySealButton(
            label = "创建授权",
            enabled = !authState.value.busy,
            onClick = { model.createAuthorization() },
        )
    }
}
