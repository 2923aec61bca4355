/*
 * Renders a card of four text fields that edit the enterprise certification fields of
 * EnterpriseAuthState. It is meant to be used as a lazy list item. Each field shows its value from
 * the State passed in and sends every edit to vm.set as a copy of the state. The class is itself
 * the composable lambda, so an instance can go wherever a LazyItemScope content block is expected.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvolix.app.ui.components.PaperCard

/** Mock certification form, shown as a LazyColumn item. */
internal class EnterpriseAuthCertCardItem(
    private val vm: EnterpriseAuthViewModel,
    private val state: State<EnterpriseAuthState>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        PaperCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("企业认证（模拟/人工审核路径）", fontWeight = FontWeight.Bold)
                // Each keystroke calls vm.set with a copy that replaces only companyName, so the
                // other form fields keep their values. The text shown is read from state, so an
                // edit appears only once it reaches state.
                OutlinedTextField(
                    state.value.companyName,
                    { v -> vm.set { it.copy(companyName = v) } },
                    label = { Text("企业名称") },
                    modifier = Modifier.fillMaxWidth().testTag("enterprise-cert-company-name"),
                )
                OutlinedTextField(
                    state.value.uscc,
                    { v -> vm.set { it.copy(uscc = v) } },
                    label = { Text("统一社会信用代码") },
                    modifier = Modifier.fillMaxWidth().testTag("enterprise-cert-uscc"),
                )
                OutlinedTextField(
                    state.value.legalRepName,
                    { v -> vm.set { it.copy(legalRepName = v) } },
                    label = { Text("法定代表人") },
                    modifier = Modifier.fillMaxWidth().testTag("enterprise-cert-legal-rep"),
                )
                // This field has no test tag, so tests that find fields by tag can only reach the
                // three fields above.
                OutlinedTextField(
                    state.value.authorizedSignerName,
                    { v -> vm.set { it.copy(authorizedSignerName = v) } },
                    label = { Text("授权签约人") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
