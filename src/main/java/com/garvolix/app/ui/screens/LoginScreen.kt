/*
 * Renders a phone-number and verification-code login form whose fields, button states, error and
 * message text all come from LoginViewModel's state flow. Tapping send calls vm.sendCode(), and
 * the screen watches state.sendSeq to unlock the verify button and start a 60-second resend
 * countdown. That countdown is kept in saveable state, so it survives recreation. Tapping verify
 * calls vm.verify with onLoggedIn as its callback. friendlyAuthError turns server error strings
 * and exceptions into short messages for the user.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.data.AppException
import kotlinx.coroutines.delay

@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    onOpenLegal: () -> Unit = {},
) {
    // The factory builds the view model from Graph.repository only the first time it is needed.
    // Later recompositions and configuration changes reuse the same instance from the
    // ViewModelStore.
    val vm: LoginViewModel = viewModel(
        factory = viewModelFactory { initializer { LoginViewModel(Graph.repository) } }
    )
    // Collection pauses while the lifecycle is below STARTED, so state jumps to the latest value
    // when the screen becomes visible again.
    val state by vm.state.collectAsStateWithLifecycle()
    // A 60s resend window starts only when a new successful send is observed
    // (state.sendSeq increased past the last handled value). When sendSeq is
    // back to 0 the handled counter is reset as well.
    var codeSent by rememberSaveable { mutableStateOf(false) }
    var resendUntilMs by rememberSaveable { mutableLongStateOf(0L) }
    var handledSendSeq by rememberSaveable { mutableIntStateOf(0) }
    // nowMs uses plain remember rather than rememberSaveable, so after recreation it restarts at
    // the current time and the tick effect then refreshes it.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(state.sendSeq) {
        if (state.sendSeq == 0) {
            handledSendSeq = 0
        } else if (state.sendSeq > handledSendSeq) {
            // handledSendSeq is saveable, so if this effect runs again after recreation with an
            // unchanged sendSeq, the comparison fails and the existing window is left as it was.
            handledSendSeq = state.sendSeq
            codeSent = true
            val now = System.currentTimeMillis()
            nowMs = now
            resendUntilMs = now + 60_000L
        }
    }
    // Tick nowMs (at most once per second) until the resend window has ended.
    LaunchedEffect(resendUntilMs) {
        while (true) {
            nowMs = System.currentTimeMillis()
            val remaining = resendUntilMs - nowMs
            if (remaining <= 0L) break
            // Waiting only for the remainder when it is under a second makes the last tick land on
            // the deadline. For example, with 400 ms left it waits 400 ms, then sees remaining <=
            // 0 and stops. With resendUntilMs still 0 the loop exits on its first pass.
            delay(minOf(1000L, remaining))
        }
    }
    // Round up, so the countdown shows the whole seconds still remaining.
    val resendIn = (((resendUntilMs - nowMs) + 999L) / 1000L).coerceAtLeast(0L).toInt()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("GarvoLix 随身签", style = MaterialTheme.typography.headlineMedium)
        Text("登录：手机号 + 验证码", style = MaterialTheme.typography.bodyMedium)

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                value = state.phone,
                onValueChange = { vm.onPhone(it) },
                label = { Text("手机号（默认 +86，可改）") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth().testTag("phone"),
            )
            Button(
                onClick = { vm.sendCode() },
                enabled = !state.sending && resendIn == 0,
                modifier = Modifier.fillMaxWidth().testTag("send"),
            ) { Text(if (resendIn > 0) "${resendIn}s 后可重发" else "发送验证码") }

            OutlinedTextField(
                value = state.code,
                onValueChange = { vm.onCode(it) },
                label = { Text("验证码（6 位数字）") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth().testTag("code"),
            )
            Button(
                onClick = { vm.verify { onLoggedIn() } },
                enabled = !state.verifying && codeSent,
                modifier = Modifier.fillMaxWidth().testTag("verify"),
            ) { Text(if (state.verifying) "验证中…" else "验证并登录") }
            }
        }

        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        state.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Text(
            "验证码将发送至你的手机号；登录凭证加密保存在本机，不构成正式签署。",
            style = MaterialTheme.typography.bodySmall,
        )

        // 协议 / 隐私入口（登录前可见）
        TextButton(onClick = onOpenLegal, modifier = Modifier.testTag("login-legal-entry")) { Text("《使用协议》与《隐私政策》") }
    }

    LaunchedEffect(Unit) {
        state.error
    }
}

// 将服务端错误或异常映射为用户可读提示。
internal fun friendlyAuthError(e: Throwable?, serverError: String?): String {
    // A non-blank server error is classified by its raw keywords.
    serverError?.takeIf { it.isNotBlank() }?.let {
        // Case-insensitive checks run in this order, so a message containing both "rate" and
        // "code" gets the too-frequent text.
        return when {
            it.contains("cooldown", true) || it.contains("rate", true) -> "操作过于频繁，请稍后再试"
            it.contains("otp", true) || it.contains("code", true) -> "验证码不正确或已过期，请重新获取验证码"
            else -> "请求失败，请稍后重试"
        }
    }
    // Only 429, 400 and 401 get specific text; any other code falls through to the message check.
    if (e is AppException) {
        when (e.code) {
            429 -> return "尝试过于频繁，请稍后再试"
            400, 401 -> return "验证码不正确或已过期，请重新获取验证码"
        }
    }
    // Last resort: the exception message, unless it looks like a raw HTTP error.
    e?.message?.takeIf { !it.contains("HTTP", true) }?.let { return it }
    return "操作失败，请稍后重试"
}
