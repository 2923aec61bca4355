/*
 * Shows the invitation area of an agreement's detail screen and switches on whether
 * detail.latestInvitation carries a URL. With a URL it shows the invite code, the link as
 * selectable text and a button that copies the link to the system clipboard. Without one it shows
 * a phone field bound to the caller-supplied guestPhone state and a button that passes that text
 * to model.invite. Because guestPhone lives outside this class, typed digits persist across
 * recompositions of the section.
 */
package com.garvolix.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.AgreementDetail
import com.garvolix.app.ui.components.FieldRow
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * Takes the Android Context for the clipboard service and toasts, and reads uiState only for its
 * busy flag.
 */
internal class InviteLinkSection(
    private val model: AgreementDetailViewModel,
  private val detail: AgreementDetail,
  private val palette: GarvoLixPalette,
  private val context: Context,
  private val guestPhone: MutableState<String>,
  private val uiState: State<AgreementDetailUiState>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
            Text("原生邀请与 H5 免安装确认", style = MaterialTheme.typography.titleMedium, color = palette.ink)
            val inv = detail.latestInvitation
            // The null-safe check makes both a missing invitation and an invitation whose url is
            // null fall through to the else branch.
            if (inv?.url != null) {
                // A null inviteCode is shown as a dash rather than hidden, so the row still
                // appears.
                FieldRow("6 位邀请码", inv.inviteCode ?: "—")
                // SelectionContainer lets the user select and copy the link text by hand as well
                // as through the copy button.
                SelectionContainer {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("邀请链接", color = palette.ink, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = palette.paperWarm,
                            border = BorderStroke(1.dp, palette.line),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                text = inv.url,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                color = palette.ink,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // The clip label "GarvoLix Invite" is what the system stores with the copied text;
                // the toast confirms the copy.
                SecondaryPaperButton(
                    text = "复制邀请链接",
                    onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("GarvoLix Invite", inv.url))
                        Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
                    },
                )
            } else {
                // The field accepts any text; whatever guestPhone holds is passed unchanged to
                // model.invite.
                OutlinedTextField(
                    value = guestPhone.value,
                    onValueChange = { guestPhone.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("对方手机号（11 位，与邀请码一并创建对方空间工作台）") },
                )
                // While busy the label changes to an in-progress text and the button is disabled,
                // so taps during generation do not call invite again.
                SecondaryPaperButton(
                    text = if (uiState.value.busy) "生成中…" else "生成邀请码与 H5 链接",
                    onClick = { model.invite(guestPhone.value) },
                    enabled = !uiState.value.busy,
                )
            }
  }
}
