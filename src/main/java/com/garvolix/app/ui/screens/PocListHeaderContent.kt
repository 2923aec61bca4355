/*
 * Renders the list header card body from the current account in the screen state. With an
 * enterprise, it shows the company name, the user's roles, the certification label and a fixed
 * note. Without one, it shows any load error, a fixed explanation and a button that calls the
 * supplied switch-account callback.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.EnterpriseCopy
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

// List header card body: current enterprise, role and certification lines; or the error and a switch-account button.
internal class PocListHeaderContent(
    private val state: B2bPocState,
    private val palette: GarvoLixPalette,
    private val onSwitchAccount: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // This is null when there is no current account or the account has no enterprise, and that
        // single value decides which branch below runs.
        val ent = state.me?.enterprise
        Text(
            "当前企业：${ent?.companyName?.ifBlank { "未绑定企业" } ?: "未绑定企业 / 企业信息不可用"}",
            color = palette.ink,
            style = MaterialTheme.typography.titleMedium,
        )
        if (ent != null) {
            Text(
                "我的角色：${roleText(myRoleSet(state))} · 企业认证：" + EnterpriseCopy.certStateLabel(
                    ent.certification.state, ent.certification.mock,
                    ent.certification.reviewLevel, ent.certification.thirdPartyVerified,
                    ent.certification.verificationLabel,
                ),
                color = palette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "POC 仅记录双方企业授权签署人本人确认；企业认证为 mock/人工审核，非第三方工商核验，不代表真实企业已核验。",
                color = palette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // The error line appears only when meError is non-null.
            state.meError?.let { Text(it, color = palette.sealRed, style = MaterialTheme.typography.bodySmall) }
            Text(
                "当前账号不是可用企业成员：POC 需要企业成员账号（mock 认证可用）；请用双方企业账号分别登录。",
                color = palette.sealRed,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(6.dp))
            SecondaryPaperButton(
                "切换企业账号（演示双方本人操作）",
                onSwitchAccount,
                modifier = Modifier.fillMaxWidth().testTag("a7-poc-switch-account"),
            )
        }
    }
}
