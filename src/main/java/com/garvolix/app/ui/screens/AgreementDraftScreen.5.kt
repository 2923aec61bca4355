package com.garvolix.app.ui.screens

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garvolix.app.ui.theme.LocalGarvoLixPalette
import kotlinx.coroutines.delay

// The RecordDock composable: the voice record bar with its
// elapsed timer, wave bars, status text, press-to-talk button and the
// voice and local recording toggles.

@Composable
private fun RecordDock(
    listening: Boolean,
    partialText: String,
    recording: Boolean,
    busyTranscribe: Boolean,
    onPressStart: () -> Unit,
    onPressStop: () -> Unit,
    onToggleVoice: () -> Unit,
    onToggleLocalRecording: () -> Unit
) {
    val p = LocalGarvoLixPalette.current
    val haptic = LocalHapticFeedback.current
    val active = listening || recording
    var elapsed by remember { mutableIntStateOf(0) }
    // Keyed on active, so each switch restarts the effect and zeroes elapsed, including when
    // recording stops. The loop reads the value captured at launch and ends only when a key change
    // cancels it. elapsed counts whole seconds, so the first tick lands one second in.
    LaunchedEffect(active) {
        elapsed = 0
        while (active) {
            delay(1000)
            elapsed++
        }
    }
    // Amplitude swings between 0.35 and 1 and back, each half taking 550 ms.
    val wave by rememberInfiniteTransition(label = "record-wave").animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(550), RepeatMode.Reverse),
        label = "record-wave-amp"
    )
    Column(
        Modifier.fillMaxWidth().background(p.surface).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Order matters here. A running transcription hides the partial text, and the partial text
        // takes precedence over the plain listening hint.
        val text = when {
            busyTranscribe -> "识别中…"
            partialText.isNotBlank() -> "正在听：$partialText"
            listening -> "正在听，松开就记下"
            recording -> "正在录音…再点一次停止并识别"
            else -> "按住话筒说，松开就记下"
        }
        Text(text, color = if (active) p.sealRed else p.inkMuted, maxLines = 2, style = MaterialTheme.typography.bodySmall)
        // Minutes are not capped: 75 s shows "01:15" and 6000 s shows "100:00".
        if (active || recording) Text(
            "录音时长 %02d:%02d".format(elapsed / 60, elapsed % 60),
            color = p.inkMuted,
            style = MaterialTheme.typography.labelSmall
        )
        if (active) Row(
            Modifier.fillMaxWidth().height(28.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed heights in dp give the bars a staggered outline, and all of them scale by the
            // same wave factor. The factor runs from 0.5775 to 1, so the 26 bar moves between
            // about 15 and 26 dp. Alpha runs from about 0.71 to 1.
            listOf(14, 22, 10, 26, 18, 24, 12, 20, 16).forEachIndexed { i, h ->
                Box(
                    Modifier.width(4.dp)
                        .height((h * (wave * 0.65f + 0.35f)).dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(p.sealRed.copy(alpha = 0.55f + wave * 0.45f))
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // 按下录音按钮
        val talkModifier = Modifier
            .size(84.dp)
            .clip(CircleShape)
            .background(if (listening) p.sealRed else p.sealRedSoft)
            .semantics { contentDescription = "按住说话录音，松开结束" }
            .pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown()
                    // Haptic feedback fires on touch-down, before recording starts, so the user
                    // feels the press even if starting takes a moment.
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onPressStart()
                    // Returns on release or on cancellation, such as the pointer being consumed
                    // elsewhere, so onPressStop always follows onPressStart for each press.
                    waitForUpOrCancellation()
                    onPressStop()
                }
            }
        Box(talkModifier, contentAlignment = Alignment.Center) {
            Text(if (listening) "松手" else "🎙️", color = if (listening) p.surface else p.sealRed, style = MaterialTheme.typography.titleMedium)
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Center) {
            TextButton(onToggleVoice) { Text(if (listening) "停止语音并记下" else "不方便按住？点这里", color = p.inkMuted) }
            // Disabled while transcribing, so a new local recording cannot start until the current
            // result arrives.
            TextButton(onToggleLocalRecording, enabled = !busyTranscribe) {
                val label = if (recording) "停止录音并识别" else "录音转写"
                Text(label, color = p.inkMuted)
            }
        }
    }
}
