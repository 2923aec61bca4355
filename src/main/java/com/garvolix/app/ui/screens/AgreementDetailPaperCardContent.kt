/*
 * Draws the agreement screen's remote-confirmation section and the initiator's own signing card,
 * both as children of a column the caller supplies. The caller passes in the view-model, the UI
 * state and the invitation data, and both pieces read from them. Each action goes back to the
 * view-model: createRemoteInvite, refresh or confirmSelf. Every action button is disabled while
 * state.busy is true. The declaration checkbox and the withdraw flag are MutableState objects
 * owned by the caller. This code only writes them, so their values outlive this card's
 * recomposition.
 */
package com.garvolix.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garvolix.app.data.AgreementInvitationInfo
import com.garvolix.app.ui.components.FieldRow
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.components.SignaturePad
import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * Renders the remote-confirmation section as children of the caller's Column, so every element
 * stacks in that column. The text switches on hasListeningChain, and the action area switches on the state
 * of inv.
 */
@Composable
internal fun ColumnScope.RemoteInviteContent(
    hasListeningChain: Boolean,
    p: GarvoLixPalette,
    inv: AgreementInvitationInfo?,
    vm: AgreementDetailViewModel,
    expired: Boolean,
    state: State<AgreementDetailUiState>,
    ctx: Context,
) {
                    // The heading and the explanation below it both switch on hasListeningChain.
                    // With the chain, the copy says the counterparty must confirm with an OTP sent
                    // to their own bound phone number.
                    Text(
                        text =
                            if (hasListeningChain) {
                                "远程 OTP 本人确认（DEP-01：对方必须本人手机号 OTP）"
                            } else {
                                "远程确认（对方在 H5 用手机号验证）"
                            },
                        color = p.ink,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text =
                            if (hasListeningChain) {
                                "该协议已启用逐人原话确认：对方确认必须用其本人（参与者绑定）手机号 OTP，在同一部手机浏览器打开链接也可；旧「当面确认（免 OTP）」已被服务端拒绝，不能进入完成/证明。"
                            } else {
                                "把邀请链接发给对方本人：对方在自己手机上打开，用手机号验证后在 H5 本人确认；完成后回到本页点「刷新对方状态」，再由你手写签名确认。"
                            },
                        color = p.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // This disclaimer shows in every case: phone verification is not real-name
                    // identity, and legal effect is not verified.
                    Text(
                        text = "远程确认：对方需通过手机号验证并在 H5 本人确认；手机号验证不代表实名或身份真实性，法律效力未核验。",
                        color = p.inkMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The raw invite URL is shown only with a listening chain, and only once the view-model
                    // state holds one.
                    if (hasListeningChain && state.value.remoteInviteUrl != null) {
                        // The !! relies on the null check in the enclosing if, made against the
                        // same state in this composition pass.
                        val inviteUrl = state.value.remoteInviteUrl!!
                        Text(
                            text = "邀请链接（复制到本机浏览器打开；用对方本人手机号 OTP 确认）：",
                            color = p.inkSoft,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        SelectionContainer {
                            InviteUrlText(p = p, url = inviteUrl)
                        }
                    }
                    when {
                        // Branch order decides what shows when several timestamps are set. An
                        // invite with usedAt always reads as confirmed, even if it is also
                        // declined or expired. Declined comes before expired. The link view is
                        // reached only when none of the three apply. For example, inv.usedAt set
                        // with expired = true takes this first branch.
                        inv?.usedAt != null -> {
                            Text(
                                text = "对方已通过手机号验证并在 H5 完成本人确认。",
                                color = p.pineGreen,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                text = "请你在本页手写签名确认；双方都确认后，服务端生成证明文件。",
                                color = p.inkSoft,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The inv?.declinedAt check smart-casts inv to non-null, so declineReason
                        // can be read directly. A null reason falls back to a fixed placeholder.
                        inv?.declinedAt != null -> {
                            Text(
                                text = "对方已拒签：${inv.declineReason ?: "未说明原因"}",
                                color = p.sealRed,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Regenerating calls the same createRemoteInvite as the first
                            // creation. While busy, the label changes and the button is disabled.
                            SecondaryPaperButton(
                                if (state.value.busy) "生成中…" else "重新生成远程邀请",
                                enabled = !state.value.busy,
                                modifier = Modifier.testTag("remote-regenerate"),
                                onClick = vm::createRemoteInvite,
                            )
                        }
                        // expired comes from the caller. This branch needs an invitation to exist,
                        // so a null inv never shows the expired message.
                        inv != null && expired -> {
                            Text(
                                text = "邀请已过期（7 天有效），请联系对方或重新生成。",
                                color = p.sealRed,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            SecondaryPaperButton(
                                if (state.value.busy) "生成中…" else "重新生成远程邀请",
                                enabled = !state.value.busy,
                                modifier = Modifier.testTag("remote-regenerate"),
                                onClick = vm::createRemoteInvite,
                            )
                        }
                        // By now inv.url is a non-null String. The copy and share lambdas below
                        // capture it as it was at this composition.
                        inv?.url != null -> {
                            Text(
                                text = "已生成远程邀请：请把链接发给对方本人",
                                color = p.ink,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // When inviteCode is null, the row shows a dash and is not hidden.
                            FieldRow(
                                label = "6 位邀请码",
                                value = inv.inviteCode ?: "—",
                            )
                            SelectionContainer {
                                InviteCodeDetails(inv = inv, p = p)
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Puts the URL on the system clipboard as plain text, with a fixed
                                // clip label, then confirms with a short toast.
                                SecondaryPaperButton("复制链接", onClick = {
                                    val cm =
                                        ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    cm.setPrimaryClip(ClipData.newPlainText("GarvoLix Invite", inv.url))
                                    Toast.makeText(ctx, "链接已复制", Toast.LENGTH_SHORT).show()
                                })
                                // Sends the URL as a plain-text ACTION_SEND. It goes through a
                                // chooser, so the user picks the target app every time.
                                SecondaryPaperButton("分享链接", onClick = {
                                    val send = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, inv.url)
                                    }
                                    ctx.startActivity(Intent.createChooser(send, "分享邀请链接"))
                                })
                            }
                            // viewedAt only changes the waiting message. It does not unlock any
                            // action.
                            Text(
                                text =
                                    if (inv.viewedAt != null) {
                                        "对方已打开链接，还未确认。"
                                    } else {
                                        "等待对方打开链接并确认。"
                                    },
                                color = p.inkMuted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        else -> {
                            // Reached when there is no invitation, or when one exists without a
                            // URL and is not used, declined or expired. Both cases offer a fresh
                            // invite.
                            PrimarySealButton(
                                if (state.value.busy) "生成中…" else "生成远程邀请（对方 H5 确认）",
                                enabled = !state.value.busy,
                                modifier = Modifier.testTag("remote-start"),
                                onClick = vm::createRemoteInvite,
                            )
                        }
                    }
                    // Refresh is always shown and re-reads the counterparty's status from the
                    // view-model. It is the step the user takes after the counterparty confirms on
                    // H5.
                    SecondaryPaperButton(
                        "刷新对方状态",
                        enabled = !state.value.busy,
                        modifier = Modifier.testTag("detail-refresh"),
                        onClick = vm::refresh,
                    )
}

// MARK: PaperCard content

internal class SignaturePadContent(
  private val ag: com.garvolix.app.data.Agreement,
  private val p: com.garvolix.app.ui.theme.GarvoLixPalette,
  private val sigState: com.garvolix.app.ui.components.SignaturePadState,
  private val vm: AgreementDetailViewModel,
  private val uiState: androidx.compose.runtime.State<AgreementDetailUiState>,
  private val declared: MutableState<Boolean>,
  private val showWithdrawConfirm: MutableState<Boolean>,
) {

  /**
   * Lays out the signing card. The title, the declaration text and the submit label each follow
   * the document kind: receipt, settlement_confirm, or anything else as a plain agreement. The
   * title and declaration check counterpartyLink first, but the submit label does not.
   */
  @Composable
  operator fun invoke(paperCard: ColumnScope) {
    val isReceipt = ag.docKind == "receipt"
    val isSettlement = ag.docKind == "settlement_confirm"
    // settlementKind matters only for settlement documents. It becomes DEPOSIT when the title or
    // the reason contains the deposit word, otherwise GOODS. For example, a settlement_confirm
    // with that word only in its reason gives DEPOSIT. A receipt always gives GOODS.
    val settlementKind = when {
      !isSettlement -> com.garvolix.app.data.SettlementKind.GOODS
      ag.title.contains("押金") || ag.reason.contains("押金") -> com.garvolix.app.data.SettlementKind.DEPOSIT
      else -> com.garvolix.app.data.SettlementKind.GOODS
    }
    Text(
      when {
        uiState.value.counterpartyLink != null -> "个人确认"
        isReceipt -> "付款人确认已付（本人操作）"
        isSettlement -> "发起人确认（本人操作）"
        else -> "我方手写签署确认"
      },
      color = p.ink,
      style = MaterialTheme.typography.titleMedium,
    )
    // The pad draws into the caller's sigState, and that same object is exported on submit. The
    // label falls back to a fixed initiator text when there is no alias.
    SignaturePad(state = sigState, signerLabel = ag.initiatorAlias ?: "发起方")
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The checkbox writes straight into the caller-owned declared state. That state is the
      // second condition for enabling submit.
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
    // Submit needs both conditions: not busy and declared checked. On click, the current strokes
    // are exported as base64 PNG and passed to confirmSelf. An empty pad is not checked here.
    PrimarySealButton(
      text = when {
        uiState.value.busy -> "提交中…"
        isReceipt -> "确认已付（付款人本人操作）"
        // The settlement label comes from SettlementEvidence for the kind worked out above, so
        // deposit and goods settlements can read differently.
        isSettlement -> com.garvolix.app.data.SettlementEvidence.initiatorConfirmLabel(settlementKind)
        else -> "确认并提交我方签署"
      },
      onClick = { vm.confirmSelf(sigState.exportPngBase64()) },
      enabled = !uiState.value.busy && declared.value,
    )
    // Withdrawing here only raises the caller's showWithdrawConfirm flag. Any confirmation and the
    // actual withdrawal happen wherever that flag is observed.
    SecondaryPaperButton(
      text = "撤回文书",
      onClick = { showWithdrawConfirm.value = true },
      enabled = !uiState.value.busy,
    )
  }
}

/** The raw invite link, as plain selectable text. */
@Composable
private fun InviteUrlText(p: GarvoLixPalette, url: String) {
    // Shared by the listening-chain link block and InviteCodeDetails, so both show the URL in the
    // same style. Both callers wrap it in a SelectionContainer.
    Text(text = url, color = p.ink, style = MaterialTheme.typography.bodySmall)
}

/** The invite link and, when the server sent one, its expiry. */
@Composable
private fun InviteCodeDetails(inv: AgreementInvitationInfo, p: GarvoLixPalette) {
    // The URL and the expiry are each left out when null. expiresAt is shown exactly as received,
    // with no formatting.
    Column {
        inv.url?.let { InviteUrlText(p = p, url = it) }
        inv.expiresAt?.let {
            Text(text = "有效期至：$it", color = p.inkMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}
