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
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.EnterpriseNoticeView
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * Renders one notice card. Receiving-side actions appear only when senderMode is false and the
 * status is "sent" or "delivered". A status matching none of the checked strings shows only the
 * header, title, disclaimer and close button.
 */
internal class PaperCardContent(
    private val view: EnterpriseNoticeView,
    private val palette: GarvoLixPalette,
    private val senderMode: Boolean,
    private val model: EnterpriseNoticesViewModel,
    private val state: State<EnterpriseNoticesState>,
) {

    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                "${noticeTypeLabel(
                    view.type,
                )} · ${noticeStatusLabel(
                    view.status,
                )}",
                fontWeight = FontWeight.Bold,
            )
            Text(
                view.title,
                style = MaterialTheme.typography.bodyMedium,
            )
            // This disclaimer is shown for every status, before any action is taken.
            Text(
                "通知≠合同；签收仅表示收到/知悉，不等于同意、付款、验房通过或合同变更。",
                color = palette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )

            // Only the receiving side can acknowledge or object while the notice is still open.
            if (!senderMode &&
                (
                    view.status == "sent" ||
                        view.status ==
                        "delivered"
                    )
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // remember(model) keeps each callback's identity stable across recompositions
                    // and rebuilds it only when the model instance changes. This applies to every
                    // callback on this card.
                    PrimarySealButton(
                        text =
                        "我收到了（签收）",
                        onClick =
                        remember(model) {
                            model::acknowledgeNotice
                        },
                        modifier =
                        Modifier
                            .weight(
                                1f,
                            )
                            .testTag(
                                "a6-ack",
                            ),
                        enabled =
                        !state.value.busy,
                    )
                }
                // This is a controlled field. It shows state.objection and redraws when that state
                // changes, not from its own local text.
                OutlinedTextField(
                    value =
                    state.value
                        .objection,
                    onValueChange = remember(model) {
                        { v: String ->
                            model.set {
                                // copy replaces only objection and leaves the rest of the screen
                                // state unchanged. Each keystroke goes through model.set.
                                copy(
                                    objection =
                                    v,
                                )
                            }
                        }
                    },
                    modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag(
                            "a6-object-reason",
                        ),
                    label = {
                        Text(
                            "异议理由 / 保留说明 *",
                        )
                    },
                )
                SecondaryPaperButton(
                    text =
                    "有异议",
                    onClick =
                    remember(model) {
                        // No text is passed here, so the objection reason this action uses must
                        // come from the shared state that the field above writes to.
                        model::objectNotice
                    },
                    modifier =
                    Modifier.testTag(
                        "a6-object",
                    ),
                    enabled =
                    !state.value
                        .busy,
                )
            }

            // Statuses are compared as exact lowercase strings, so any other spelling matches no
            // branch.
            if (view.status ==
                "acknowledged"
            ) {
                Text(
                    "通知送达/签收记录已生成（签收仅表示收到/知悉，不等于同意）",
                    color = palette.pineGreen,
                )
                Text(
                    "本记录仅记录通知送达与签收/知悉，不构成合同、合同变更、付款、用印、验房通过或劳动合同，法律效力未核验。",
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (view.status ==
                "objected"
            ) {
                Text(
                    "通知异议记录已生成（异议/保留已记录）",
                    color = palette.sealRed,
                )
                // Without this check, a null note would print as the literal text "null" inside
                // the template.
                if (view.objectionNote !=
                    null
                ) {
                    Text(
                        "异议理由：${view.objectionNote}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    "本记录仅记录通知送达与签收/知悉，不构成合同、合同变更、付款、用印、验房通过或劳动合同，法律效力未核验。",
                    color = palette.inkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            SecondaryPaperButton(
                text =
                "关闭",
                onClick = remember(model) {
                    {
                        model.set {
                            copy(
                                objectionNote =
                                null,
                            )
                        }
                    }
                },
            )
        }
    }
}
