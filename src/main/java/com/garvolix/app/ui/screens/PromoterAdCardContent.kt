/*
 * Renders a promoter advertisement card into the caller's column: a header row with a title and an
 * ad badge, the composed promotional text, a line of required elements, and a button that copies
 * the text. The one adText value feeds both the shown text and the copied clip, so what is pasted
 * matches what is displayed.
 */
package com.garvolix.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * As a ColumnScope extension it emits no Column of its own, so its children stack in whatever
 * Column calls it.
 */
@Composable
fun ColumnScope.PromoterAdCardContent(
    code: String,
    inviteCode: String,
    palette: GarvoLixPalette,
    ctx: Context
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("合规推广物料卡", color = palette.ink, style = MaterialTheme.typography.titleMedium)
        // Clip and border use the same 6.dp rounded shape, so the border follows the badge's
        // rounded corners.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(palette.amberSoft)
                .border(1.dp, palette.amber.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp)
        ) {
            Text("广告", color = palette.amber, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
        }
    }
    
    // A blank inviteCode falls back to code; for example code "P1" with inviteCode "" puts "P1" in
    // both places.
    val adText = "【广告｜推广员编号：${code}】随身签 GarvoLix 帮助双方把口头约定整理成可复核确认文书与防篡改校验摘要；专属码 ${if (inviteCode.isBlank()) code else inviteCode} 仅用于安装与归因，不构成协议邀请、不可用于签署，法律效力以实际约定为准。（风险提示：佣金按成功付费订单结算，收入不保证。）"
    
    Text(
        text = adText,
        color = palette.inkSoft,
        style = MaterialTheme.typography.bodySmall
    )
    Text(
        text = "必备要素：广告标识 · 编号 ${code} · 佣金按成功付费订单结算，收入不保证。",
        color = palette.inkMuted,
        style = MaterialTheme.typography.labelSmall
    )
    
    // Keyed on ctx and adText, the same callback is kept across recompositions until either
    // changes.
    val onCopy = remember(ctx, adText) {
        {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The label only describes the clip; the pasted content is adText.
            cm.setPrimaryClip(ClipData.newPlainText("GarvoLix Ad Material", adText))
            Toast.makeText(ctx, "合规物料文案已复制", Toast.LENGTH_SHORT).show()
        }
    }
    SecondaryPaperButton("复制合规物料文案", onCopy)
}
