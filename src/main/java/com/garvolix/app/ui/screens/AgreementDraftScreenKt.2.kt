package com.garvolix.app.ui.screens

import android.speech.SpeechRecognizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Formats an epoch timestamp as a 24-hour clock string.
fun formatClock(epochMs: Long): String {
    // A new formatter per call, since SimpleDateFormat is not thread-safe; the device time zone
    // applies, so epoch 0 shows "08:00" at UTC+8.
    val formatter = SimpleDateFormat("HH:mm", Locale.CHINA)
    return formatter.format(Date(epochMs))
}

// Maps a speech recognition error code to a user-facing message.
private fun speechErrorMessage(code: Int): String = when (code) {
    SpeechRecognizer.ERROR_AUDIO -> "没有录到声音，请检查麦克风后再试。"
    SpeechRecognizer.ERROR_CLIENT -> "语音识别暂时不可用，请直接打字。"
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "需要麦克风权限才能用语音；也可以直接打字。"
    // Plain and timeout network failures share one message.
    SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
        "语音识别网络不通，请直接打字或稍后再试。"

    SpeechRecognizer.ERROR_NO_MATCH -> "没听清，请靠近麦克风再说一次。"
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "语音识别正忙，请稍后再试。"
    SpeechRecognizer.ERROR_SERVER -> "语音识别服务暂时不可用，请直接打字。"
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没有听到声音，请再说一次。"
    else -> "没听清，请再说一次，或直接打字输入。"
}
