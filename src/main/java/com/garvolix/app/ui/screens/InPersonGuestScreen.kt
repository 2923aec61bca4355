/*
 * Shows the guest side of an in-person confirmation. A ViewModel is built for the given token and
 * loads a preview, and the screen then shows a spinner, a load error, a success message or the
 * entry form, depending on the ViewModel's state. The form sends name, phone and agreement edits
 * to the ViewModel and calls confirm on submit, while the local showPhone flag only decides
 * whether the phone field is visible. ReceiptContent formats the previewed receipt inside the
 * form's card.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.garvolix.app.Graph
import com.garvolix.app.data.Receipt
import com.garvolix.app.ui.components.BackNavigationIcon

/**
 * 当面确认的被邀请方视角：对方在此录入姓名（可选手机号）并勾选同意后提交确认。
 */
@Composable
fun InPersonGuestScreen(token: String, onBack: () -> Unit, onGuestConfirmed: () -> Unit) {
    // The factory captures the token for the ViewModel, and viewModel() reuses a cached instance
    // for this owner. The initializer therefore runs only when no instance exists yet, so a later
    // token passed to an already-created screen would not rebuild it.
    val vm: InPersonGuestViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                InPersonGuestViewModel(Graph.repository, token)
            }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, load runs once when the screen enters composition rather than on every
    // recomposition. It runs again if the composable leaves composition and comes back.
    LaunchedEffect(Unit) { vm.load() }
    // This flag uses plain remember, not a saveable state, so the phone field is hidden again
    // after the composition is recreated, for example on a configuration change.
    var showPhone by remember { mutableStateOf(false) }

    Scaffold(topBar = { TopAppBar(title = { Text("当面确认") }, navigationIcon = { BackNavigationIcon(onBack) }) }) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Branch order decides what wins. Loading hides everything else, and an error replaces
            // the page only while no preview exists. An error raised after a preview loaded, such
            // as a failed submit, falls through to the form and appears inline below the checkbox.
            // Success is checked before the form branch.
            when {
                state.loading -> CircularProgressIndicator()
                // The !! relies on the non-null check of error in this same condition.
                state.error != null && state.preview == null -> Text(
                    state.error!!,
                    color = MaterialTheme.colorScheme.error,
                )
                state.success -> {
                    Text("对方已确认", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "请把手机交还发起人；发起人确认后就能生成证明文件。",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // This button does not call the ViewModel; it only hands control back to the
                    // caller through onGuestConfirmed.
                    Button(
                        onClick = onGuestConfirmed,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("等待发起方确认")
                    }
                }
                else -> {
                    Text("请把手机交给对方本人操作", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "这是双方当面确认，不做短信验证，只适合小额、双方都在场的情况。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // 账单快照；receipt 为 null 时跳过。
                    val receipt = state.preview?.receipt
                    if (receipt != null) {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            ReceiptContent(r = receipt)
                        }
                    }
                    OutlinedTextField(
                        value = state.name,
                        onValueChange = vm::onName,
                        label = { Text("你的姓名") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("guest-name"),
                    )
                    // Once revealed, the phone field stays visible, because nothing on this screen
                    // sets showPhone back to false.
                    if (showPhone) {
                        OutlinedTextField(
                            value = state.phone,
                            onValueChange = vm::onPhone,
                            label = { Text("手机号（选填）") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        TextButton(onClick = { showPhone = true }) { Text("填写手机号") }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = state.agreed,
                            onCheckedChange = vm::onAgree,
                            modifier = Modifier.testTag("guest-agree"),
                        )
                        Text("我已阅读并确认以上内容", style = MaterialTheme.typography.bodyLarge)
                    }
                    // Only errors that occur while a preview is loaded reach this line. The
                    // earlier branch shows errors that occur without a preview.
                    state.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                    // Disabling the button while submitting stops a second confirm tap from here
                    // until the ViewModel clears that flag. During that time the label becomes a
                    // small spinner.
                    Button(
                        onClick = { vm.confirm() },
                        modifier = Modifier.fillMaxWidth().testTag("guest-confirm"),
                        enabled = !state.submitting,
                    ) {
                        if (state.submitting) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                                Text("提交中…")
                            }
                        } else {
                            Text("提交确认")
                        }
                    }
                    Text(
                        "确认后内容不能单方面修改；这份记录会作为双方确认的凭据。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** The receipt snapshot the guest is asked to confirm. */
@Composable
private fun ReceiptContent(r: Receipt) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The amount is kept in cents, and dividing by 100.0 gives a Double that %.2f rounds to
        // two decimals, so 12345 is shown as ¥123.45. String.format uses the device's default
        // locale, so the decimal separator follows that setting.
        Text("¥${"%.2f".format(r.amountCents / 100.0)}", style = MaterialTheme.typography.headlineSmall)
        Text("事由：${r.reason}", style = MaterialTheme.typography.bodyMedium)
        Text("发生日期：${r.occurredOn}", style = MaterialTheme.typography.bodyMedium)
        Text("支付方式：${r.method}", style = MaterialTheme.typography.bodyMedium)
        Text("对方：${r.counterparty}", style = MaterialTheme.typography.bodyMedium)
    }
}
