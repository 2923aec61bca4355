package com.garvolix.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.garvolix.app.data.DraftParticipant
import com.garvolix.app.data.ParticipantRole
import com.garvolix.app.data.PersonConfirmationSummary
import com.garvolix.app.data.SettlementKind
import java.io.File

private fun stopVoice(
    holdActive: MutableState<Boolean>,
    listening: MutableState<Boolean>,
    recognizer: MutableState<SpeechRecognizer?>,
) {
    holdActive.value = false
    listening.value = false
    // runCatching ignores failures from stopListening; the flags above are already cleared either
    // way.
    recognizer.value?.runCatching { stopListening() }
}

private fun requestVoiceStart(
    context: Context,
    vm: AgreementDraftViewModel,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    partialText: MutableState<String>,
    holdActive: MutableState<Boolean>,
    listening: MutableState<Boolean>,
    starter: MutableState<(() -> Unit)?>,
) {
    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
        vm.update { it.copy(error = "这台设备没有语音识别服务，请直接打字输入。") }
        return
    }
    val granted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    if (!granted) {
        // Without permission, this call only asks for it and leaves listening off.
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // Old partial text is cleared before listening so it isn't shown as part of the new session.
    partialText.value = ""
    holdActive.value = true
    listening.value = true
    // If no starter is set, only the flags change and no recognizer is started here.
    starter.value?.invoke()
}

private fun toggleVoice(
    listening: MutableState<Boolean>,
    holdActive: MutableState<Boolean>,
    recognizer: MutableState<SpeechRecognizer?>,
    context: Context,
    vm: AgreementDraftViewModel,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    partialText: MutableState<String>,
    starter: MutableState<(() -> Unit)?>,
) {
    if (listening.value) {
        stopVoice(holdActive, listening, recognizer)
        return
    }
    requestVoiceStart(
        context = context,
        vm = vm,
        permissionLauncher = permissionLauncher,
        partialText = partialText,
        holdActive = holdActive,
        listening = listening,
        starter = starter,
    )
}

private fun startLocalRecording(
    recording: MutableState<Boolean>,
    context: Context,
    recorderState: MutableState<MediaRecorder?>,
    recordFile: MutableState<File?>,
    vm: AgreementDraftViewModel,
) {
    if (recording.value) return
    try {
        // The millisecond timestamp gives each recording its own file in the cache directory.
        val outFile = File(context.cacheDir, "garvolix-voice-${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            MediaRecorder()
        }.apply {
            // MediaRecorder requires this order: source, then output format, then encoder and its
            // settings, then prepare() before start().
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // 64 kbps AAC at 16 kHz mono-range sampling keeps cached files small.
            setAudioEncodingBitRate(64_000)
            setAudioSamplingRate(16_000)
            setOutputFile(outFile.absolutePath)
            prepare()
            start()
        }
        recorderState.value = recorder
        recordFile.value = outFile
        recording.value = true
        vm.update { it.copy(error = null) }
    } catch (e: Exception) {
        recorderState.value?.runCatching { release() }
        recorderState.value = null
        recordFile.value?.delete()
        recordFile.value = null
        recording.value = false
        vm.update { it.copy(error = "无法开始录音，请检查麦克风权限或直接打字。") }
    }
}

private fun stopLocalRecording(
    recording: MutableState<Boolean>,
    recorderState: MutableState<MediaRecorder?>,
    recordFile: MutableState<File?>,
    vm: AgreementDraftViewModel,
) {
    if (!recording.value) return
    val recorder = recorderState.value
    val outFile = recordFile.value
    // State is cleared before stopping, so a second call returns at the guard above instead of
    // stopping the same recorder twice.
    recording.value = false
    recorderState.value = null
    recordFile.value = null
    // MediaRecorder.stop() throws when no valid audio was captured, such as right after start().
    // The file is then discarded rather than transcribed.
    var finished = true
    if (recorder != null) {
        try {
            recorder.stop()
        } catch (e: Exception) {
            finished = false
        }
    }
    // The recorder is released whether stop() succeeded or threw.
    recorder?.release()
    if (!finished) {
        outFile?.delete()
        vm.update { it.copy(error = "录音太短或未录到声音，请再试一次或直接打字。") }
        return
    }
    // A missing or very small file is treated as too short to transcribe.
    if (outFile == null || !outFile.exists() || outFile.length() < 1500) {
        outFile?.delete()
        vm.update { it.copy(error = "录音太短，请多说一会儿再试。") }
        return
    }
    vm.transcribeLocalFile(outFile)
}

private fun toggleLocalRecording(
    recording: MutableState<Boolean>,
    context: Context,
    recordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recorderState: MutableState<MediaRecorder?>,
    recordFile: MutableState<File?>,
    vm: AgreementDraftViewModel,
) {
    when {
        // Stopping is checked first, so an active recording can always be stopped without a
        // permission check.
        recording.value -> stopLocalRecording(recording, recorderState, recordFile, vm)
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
            startLocalRecording(recording, context, recorderState, recordFile, vm)
        else -> recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

private fun roleLabelOf(
    participant: DraftParticipant,
    docKind: String?,
    settlementKind: SettlementKind?,
): String = when {
    participant.isRecorder && docKind == "receipt" -> "付款人 / 记录人"
    // The DEPOSIT case must stay above the general settlement_confirm case, or it would never
    // match. Recorder branches come before role branches, so a recorder gets a recorder label
    // whatever its role.
    participant.isRecorder && docKind == "settlement_confirm" && settlementKind == SettlementKind.DEPOSIT -> "退款方 / 记录人"
    participant.isRecorder && docKind == "settlement_confirm" -> "付款人 / 记录人"
    participant.isRecorder -> "本人 / 记录人"
    participant.role == ParticipantRole.COUNTERPARTY && docKind == "receipt" -> "收款人"
    participant.role == ParticipantRole.COUNTERPARTY && docKind == "settlement_confirm" -> "收款人"
    participant.role == ParticipantRole.COUNTERPARTY -> "相对方"
    else -> participant.role.label
}

private fun shortRoleLabel(
    participant: DraftParticipant,
    docKind: String?,
    settlementKind: SettlementKind?,
): String = when {
    participant.isRecorder && docKind == "receipt" -> "付款人 / 记录人"
    participant.isRecorder && docKind == "settlement_confirm" && settlementKind == SettlementKind.DEPOSIT -> "退款方 / 记录人"
    participant.isRecorder && docKind == "settlement_confirm" -> "付款人 / 记录人"
    participant.isRecorder -> "记录人"
    participant.role == ParticipantRole.COUNTERPARTY && docKind == "receipt" -> "收款人"
    participant.role == ParticipantRole.COUNTERPARTY && docKind == "settlement_confirm" -> "收款人"
    participant.role == ParticipantRole.COUNTERPARTY -> "相对方"
    else -> "见证人"
}

private fun participantRoleOnly(
    summary: PersonConfirmationSummary,
    docKind: String?,
    settlementKind: SettlementKind?,
): String = when {
    summary.isRecorder && docKind == "receipt" -> "付款人 / 记录人"
    summary.isRecorder && docKind == "settlement_confirm" && settlementKind == SettlementKind.DEPOSIT -> "退款方 / 记录人"
    summary.isRecorder && docKind == "settlement_confirm" -> "付款人 / 记录人"
    summary.isRecorder -> "记录人"
    summary.role == ParticipantRole.COUNTERPARTY && docKind == "receipt" -> "收款人"
    summary.role == ParticipantRole.COUNTERPARTY && docKind == "settlement_confirm" -> "收款人"
    summary.role == ParticipantRole.COUNTERPARTY -> "相对方"
    else -> "见证人"
}
