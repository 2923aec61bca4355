/*
 * Renders the profile-screen entry cards for billing and invoices and for the promoter role, plus
 * a fixed note about withdrawal status wording. CommercialServiceEntries checks each
 * CommercialServiceState on its own. DISABLED swaps in ServiceUnavailableCard, which has no
 * buttons, while any other state shows a PaperCard whose buttons call the caller's callbacks.
 * Every block takes its colours from LocalGarvoLixPalette and carries a test tag for UI tests.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.CommercialRules
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * Shown for each disabled service. The caller's modifier is extended with full width and the tag,
 * and a fixed third line states that no fake payable, invoiceable or withdrawable state is
 * offered.
 */
@Composable
fun ServiceUnavailableCard(title: String, message: String, modifier: Modifier = Modifier, testTag: String = "phase3-service-unavailable"){val p=LocalGarvoLixPalette.current;PaperCard(modifier.fillMaxWidth().testTag(testTag)){Text(title,color=p.ink,style=MaterialTheme.typography.titleMedium);Text(message,color=p.sealRedDark,style=MaterialTheme.typography.bodySmall);Text("入口已禁用：服务未开通时不提供可支付/可开票/可提现的假状态。",color=p.inkMuted,style=MaterialTheme.typography.labelSmall)}}
/**
 * The callbacks default to no-ops, so a caller that leaves one out gets a button that does nothing
 * when tapped.
 */
@Composable fun CommercialServiceEntries(billingState:CommercialRules.CommercialServiceState,promoterState:CommercialRules.CommercialServiceState,promoterStatusLabel:String="未申请",promoterCode:String="",onOpenBilling:()->Unit={},onOpenInvoice:()->Unit={},onOpenPromoter:()->Unit={}){
 val p=LocalGarvoLixPalette.current
 if(billingState==CommercialRules.CommercialServiceState.DISABLED)ServiceUnavailableCard("支付设置与账单发票","支付/账单服务未开通（当前环境暂不可用）；不提供可支付或可开票能力。",testTag="profile-billing-disabled")else PaperCard(Modifier.testTag("profile-billing-entry-card")){Text("支付设置与账单发票",color=p.ink,style=MaterialTheme.typography.titleMedium);Text("仅收取平台技术服务费，不代收协议标的款；微信支付仅作为支付渠道，不参与邀请、通知或签署。",color=p.inkMuted,style=MaterialTheme.typography.bodySmall);SecondaryPaperButton("支付设置与服务费账单",onOpenBilling,Modifier.testTag("profile-open-billing"));SecondaryPaperButton("发票抬头与数电票中心",onOpenInvoice,Modifier.testTag("profile-open-invoice"))}
 // The code suffix is added only when promoterCode is non-blank. With label 未申请 and code "A1" the
 // line reads 当前状态：未申请 · 编号 A1, and with a blank code it reads 当前状态：未申请.
 if(promoterState==CommercialRules.CommercialServiceState.DISABLED)ServiceUnavailableCard("推广员（叠加身份）","推广员服务未开通（当前环境暂不可用）；不提供申请、佣金或提现能力。",testTag="profile-promoter-disabled")else PaperCard(Modifier.testTag("profile-promoter-entry-card")){Text("推广员（叠加身份）",color=p.ink,style=MaterialTheme.typography.titleMedium);Text("当前状态：$promoterStatusLabel${if(promoterCode.isBlank())"" else " · 编号 $promoterCode"}",color=p.sealRedDark,style=MaterialTheme.typography.bodyMedium);Text("单级推广 · 零入门费 · 不承诺收益 · 叠加身份不换首页",color=p.inkMuted,style=MaterialTheme.typography.bodySmall);SecondaryPaperButton("进入推广员中心（叠加身份）",onOpenPromoter,Modifier.testTag("profile-open-promoter"))}
}
/**
 * Takes no state, so it always shows the same two lines, spaced 2 dp apart.
 */
@Composable fun WithdrawalPolicyBoundary(modifier:Modifier=Modifier){val p=LocalGarvoLixPalette.current;Column(modifier.testTag("withdrawal-status-boundary"),verticalArrangement=Arrangement.spacedBy(2.dp)){Text("提现状态仅：待打款 / 已打款（不展示到账完成类确定语义）",color=p.sealRedDark,style=MaterialTheme.typography.labelMedium);Text("提现仅登记申请：状态只展示「待打款/已打款」，打款与到账以支付机构为准，不承诺时间，不展示到账完成类确定语义。",color=p.inkMuted,style=MaterialTheme.typography.labelSmall)}}
