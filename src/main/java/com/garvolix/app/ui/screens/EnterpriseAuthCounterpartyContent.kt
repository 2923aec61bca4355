/*
 * Renders the counterparty enterprise links from an enterprise response as a column of rows, and
 * the actions on each row depend on the link's status string. The response, the role view, the
 * view model, the palette and the observed UI state are fixed per instance, and the invoke
 * operator reads them on every composition. Every edit and button click goes back through the view
 * model. State edits use model.set with a copied EnterpriseAuthState, so reading state.value here
 * picks up new values on recomposition.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.EnterpriseMeResponse
import com.garvolix.app.data.EnterpriseStateView
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * The state is a Compose State, so reading its value inside invoke makes this content recompose
 * whenever the view model replaces the state.
 */
internal class EnterpriseAuthCounterpartyContent(
    private val response: EnterpriseMeResponse,
    private val view: EnterpriseStateView,
    private val model: EnterpriseAuthViewModel,
    private val palette: GarvoLixPalette,
    private val state: State<EnterpriseAuthState>,
) {
    @Composable
    operator fun invoke(paperCard: ColumnScope) {
        Column(
            modifier = Modifier.then(Modifier).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "对方企业关联待办",
                fontWeight = FontWeight.Bold
            )
            // With no links, only the placeholder text is drawn, because the forEach below then
            // emits nothing.
            if (response.counterpartyLinks.isEmpty()) {
                Text(
                    "暂无待办",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Each row and its controls get test tags suffixed with link.id, so two links with the
            // same id would produce duplicate tags.
            response.counterpartyLinks.forEach { link ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("enterprise-link-item-${link.id}"),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Only the first 8 characters of agreementId are shown and the ellipsis is
                    // always appended, even for shorter ids; a null masked phone falls back to
                    // fixed "no signer specified" text.
                    Text(
                        "协议 ${link.agreementId.take(8)}… · 状态 ${link.status} · ${link.signerPhoneMasked ?: "未指定签署人"}",
                        modifier = Modifier.testTag("enterprise-link-status-${link.id}"),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Status is matched as an exact string, so a status other than "confirmed" or
                    // "pending" shows only the summary line.
                    if (link.status == "confirmed") {
                        // Only the roles "authorized_signer" and "admin" get the confirm control;
                        // any other role, including null, gets the hint instead.
                        val canSign =
                            view.myRole == "authorized_signer" || view.myRole == "admin"
                        if (canSign) {
                            // Both this Box's clickable and the inner button call
                            // counterpartyConfirm, and each passes the agreement id rather than
                            // the link id.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("signer-confirm-enterprise")
                                    .clickable {
                                        model.counterpartyConfirm(link.agreementId)
                                    }
                            ) {
                                SecondaryPaperButton(
                                    "企业授权签署人确认（本人操作）",
                                    onClick = {
                                        model.counterpartyConfirm(link.agreementId)
                                    },
                                    modifier = Modifier.testTag("signer-confirm-enterprise-${link.id}")
                                )
                            }
                            Text(
                                "企业授权签署人已确认，等待您个人确认",
                                style = MaterialTheme.typography.bodySmall,
                                color = palette.inkMuted
                            )
                        } else {
                            // The hint is drawn in the palette's sealRed colour, and its tag does
                            // not include the link id.
                            Text(
                                "仅企业授权签署人可确认",
                                modifier = Modifier.testTag("signer-only-hint"),
                                style = MaterialTheme.typography.bodySmall,
                                color = palette.sealRed
                            )
                        }
                    }
                    if (link.status == "pending") {
                        // One linkSignerPhone value backs the field of every pending row, so
                        // typing in one row shows the same text in all of them.
                        OutlinedTextField(
                            value = state.value.linkSignerPhone,
                            onValueChange = { v ->
                                model.set { it.copy(linkSignerPhone = v) }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("enterprise-link-signer-${link.id}"),
                            label = { Text("企业授权签署人手机号") }
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Confirm and reject pass link.id, while the counterparty confirm
                            // above passes agreementId.
                            SecondaryPaperButton(
                                "确认关联",
                                onClick = { model.confirmLink(link.id) },
                                modifier = Modifier.testTag("enterprise-link-confirm-${link.id}")
                            )
                            SecondaryPaperButton(
                                "拒绝",
                                onClick = { model.rejectLink(link.id) },
                                modifier = Modifier.testTag("enterprise-link-reject-${link.id}")
                            )
                            // "Later" only sets a status message in state, so the link stays
                            // pending and the row keeps showing these controls.
                            SecondaryPaperButton(
                                "稍后处理",
                                onClick = {
                                    model.set {
                                        it.copy(message = "已稍后处理：企业关联仍未确认")
                                    }
                                },
                                modifier = Modifier.testTag("enterprise-link-later-${link.id}")
                            )
                        }
                    }
                }
            }
        }
    }
}
