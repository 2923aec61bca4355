package com.garvolix.app.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.data.RecordInputMode
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.theme.LocalGarvoLixPalette
import java.io.File

@Composable
fun AgreementDraftScreen(
  mode: String,
  space: String,
  defaultAlias: String,
  onBack: () -> Unit,
  onCreated: (agreementId: String) -> Unit,
  accountKey: String = "",
  onOpenListeningConfirm: () -> Unit = {},
) {
  // Each mode, space and account combination gets its own ViewModel instance, so switching between
  // them never reuses another draft's state.
  val draftKey = "$mode-$space-$accountKey"
  val vm: AgreementDraftViewModel = viewModel(
    key = draftKey,
    factory = viewModelFactory {
      initializer {
        AgreementDraftViewModel(
          agreements = Graph.agreementRepo,
          repository = Graph.repository,
          gateStore = Graph.draftGateStore,
          sessionStore = Graph.draftSessionStore,
          modeName = mode,
          spaceName = space,
          defaultAlias = defaultAlias,
          accountKey = accountKey,
        )
      }
    },
  )
  val sState by vm.state.collectAsStateWithLifecycle()
  val p = LocalGarvoLixPalette.current
  val gate = vm.currentGate()
  // System back is intercepted only in the organize step after the listen stage was used. There it
  // returns to listening instead of leaving the screen. Everywhere else default back applies.
  val onListenStage = sState.stage == DraftStage.ORGANIZE && sState.listenStageUsed
  BackHandler(enabled = onListenStage) {
    vm.backToListen()
  }

  val context = LocalContext.current
  var partialText by remember { mutableStateOf("") }
  var listening by remember { mutableStateOf(false) }
  var holdActive by remember { mutableStateOf(false) }
  var recognizer by remember { mutableStateOf<SpeechRecognizer?>(null) }
  // The listener is remembered once and cannot capture startListen directly. It reaches the
  // current one through this state, which is reassigned on every composition below.
  var starter by remember { mutableStateOf<(() -> Unit)?>(null) }
  // Realtime mode: if hold is still active when a round ends, silently start the next round.
  val mainHandler = remember { Handler(Looper.getMainLooper()) }
  // Local recording state, handed to agreementDraftScreenStartLocalRecording.
  val recordingState = remember { mutableStateOf(false) }
  // Delegates to recordingState, so reads here and writes made by
  // agreementDraftScreenStartLocalRecording share one value.
  var recording by recordingState
  val recorderState = remember { mutableStateOf<MediaRecorder?>(null) }
  val recordFile = remember { mutableStateOf<File?>(null) }
  var pendingLocalStart by remember { mutableStateOf(false) }

  val listener = remember {
    object : RecognitionListener {
      override fun onReadyForSpeech(params: Bundle?) { listening = true }
      override fun onBeginningOfSpeech() {}
      override fun onRmsChanged(rmsdB: Float) {}
      override fun onBufferReceived(buffer: ByteArray?) {}
      override fun onEndOfSpeech() {}
      /**
       * Any error also ends the hold, so onResults never auto-restarts after a failed round.
       */
      override fun onError(error: Int) {
        listening = false
        holdActive = false
        partialText = ""
        vm.update { it.copy(error = speechErrorMessage(error)) }
      }

      override fun onResults(results: Bundle?) {
        // If the final result is empty or blank, the last non-blank partial text is used instead.
        // Text the recognizer showed before ending still becomes a card.
        val finalText = results
          ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
          ?.firstOrNull()
          ?.trim()
          .orEmpty()
          .ifBlank { partialText.trim() }
        // Cleared before the card is added, so the dock stops showing text that is now a card.
        partialText = ""
        if (finalText.isNotBlank()) {
          vm.addTranscriptCard(finalText, RecordInputMode.SYSTEM_VOICE)
        }
        // One card per press by default. Only in true real-time mode (hold still
        // active) does the next continuous round start by itself.
        if (holdActive && listening) {
          // Re-checks holdActive when the delay ends, so releasing the hold within the 350 ms gap
          // cancels the restart. starter is read at that moment, so it runs the latest
          // startListen.
          mainHandler.postDelayed({ if (holdActive) starter?.invoke() }, 350)
        } else {
          listening = false
        }
      }

      /**
       * Only non-blank partials overwrite partialText. A blank partial cannot wipe the text that
       * onResults falls back to.
       */
      override fun onPartialResults(partialResults: Bundle?) {
        partialResults
          ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
          ?.firstOrNull()
          ?.trim()
          .orEmpty()
          .also { if (it.isNotBlank()) partialText = it }
      }

      override fun onEvent(eventType: Int, params: Bundle?) {}
    }
  }

  val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    if (granted) {
      // After a fresh grant this starts one round only, even if the user had pressed for hold
      // mode.
      holdActive = false
      listening = true
      starter?.invoke()
    } else {
      vm.update { it.copy(error = "需要麦克风权限才能用语音；也可以直接打字补充。") }
    }
  }

  val recordPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    if (granted) {
      // Recording starts from the LaunchedEffect keyed on this flag, not inside the permission
      // callback.
      pendingLocalStart = true
    } else {
      vm.update { it.copy(error = "需要麦克风权限才能录音转写；也可以直接打字。") }
    }
  }

  // Start local recording once RECORD_AUDIO has been granted (set by recordPermissionLauncher).
  LaunchedEffect(pendingLocalStart) {
    if (pendingLocalStart) {
      // Reset first so a later grant can set the flag to true again and re-trigger the effect.
      pendingLocalStart = false
      // Guards against starting a second recorder if recording began while permission was pending.
      if (!recording) agreementDraftScreenStartLocalRecording(recordingState, context, recorderState, recordFile, vm)
    }
  }

  // The recognizer is created lazily on first use and reused for later rounds. The listener is set
  // again on every start.
  val startListen: () -> Unit = {
    val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { recognizer = it }
    r.setRecognitionListener(listener)
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
      putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      // Up to 3 alternatives are requested, but onResults and onPartialResults only read the
      // first.
      putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
      putExtra(RecognizerIntent.EXTRA_PROMPT, "请说这一段；说完会记到当前说话人名下，再由本人核对")
    }
    try {
      r.startListening(intent)
      // Set here as well as in onReadyForSpeech, so the UI shows listening as soon as the call
      // returns.
      listening = true
    } catch (e: Exception) {
      listening = false
      holdActive = false
      vm.update { it.copy(error = "语音暂时不可用，请直接打字输入。") }
    }
  }
  // Reassigned on each recomposition so starter always points at a closure holding the current
  // recognizer and context.
  starter = startListen

  // holdActive is cleared before destroying the recognizer. A restart already posted to
  // mainHandler then sees false and does nothing.
  DisposableEffect(Unit) {
    onDispose {
      holdActive = false
      listening = false
      recognizer?.destroy()
      recognizer = null
    }
  }

  Scaffold(
    topBar = {
      TopAppBar(
        title = {
          val organizing = sState.stage == DraftStage.ORGANIZE && sState.listenStageUsed
          val step = if (organizing) 2 else 1
          Text("第${step}步 · ${if (organizing) "理" else "说"} · ${if (space == "TEAM_SPACE") "团队" else "个人"}${if (mode == "SPLIT") "·分摊" else ""}")
        },
        navigationIcon = {
          IconButton(onClick = {
            if (sState.stage == DraftStage.ORGANIZE && sState.listenStageUsed) vm.backToListen() else onBack()
          }) {
            Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
          }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = p.surface),
      )
    },
    bottomBar = {
      if (sState.stage == DraftStage.LISTEN) {
        RecordDock(
          listening = listening,
          partialText = partialText,
          recording = recording,
          busy = sState.busyTranscribe,
          onStart = {
            when {
              // A tap is always a single round: holdActive is false, so onResults does not chain
              // another.
              ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> {
                holdActive = false
                partialText = ""
                starter?.invoke()
              }
              else -> permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
          },
          onStop = {
            holdActive = false
            recognizer?.stopListening()
          },
          onHold = {
            when {
              // Pressing hold while already listening acts as a stop and ends real-time mode.
              listening -> {
                holdActive = false
                recognizer?.stopListening()
              }
              ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> {
                holdActive = true
                starter?.invoke()
              }
              else -> {
                holdActive = false
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
              }
            }
          },
          onToggleRecord = {
            when {
              // Clears only the shared recording flag. Starting goes through
              // agreementDraftScreenStartLocalRecording with the same state objects.
              recording -> recording = false
              ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
                agreementDraftScreenStartLocalRecording(recordingState, context, recorderState, recordFile, vm)
              else -> recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
          },
        )
      }
    },
    containerColor = p.bg,
  ) { pad ->
    Column(
      modifier = Modifier
        .fillMaxSize()
        .imePadding()
        .padding(pad)
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      if (sState.stage == DraftStage.LISTEN) {
        // Workflow spine strip.
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text("说", style = MaterialTheme.typography.titleSmall, color = p.sealRed)
          Text("→ 理", style = MaterialTheme.typography.titleSmall, color = p.inkMuted)
          Text("→ 签", style = MaterialTheme.typography.titleSmall, color = p.inkMuted)
        }
      }
      // Header card for every stage except LISTEN. Stages not listed fall back to the generic
      // title.
      if (sState.stage != DraftStage.LISTEN) {
        PaperCard {
          Text(
            when (sState.stage) {
              DraftStage.MEMORY -> "确认记清了"
              DraftStage.EXTRACT -> "看看提取的事实"
              DraftStage.WRITE -> "读清楚再定"
              else -> "建一个记录本"
            },
            style = MaterialTheme.typography.headlineSmall,
            color = p.inkColor,
          )
          OutlinedButton(onClick = onOpenListeningConfirm, modifier = Modifier.fillMaxWidth()) {
            Text("导入通讯录（可选，本机读取）")
          }
        }
      }

      // LISTEN-stage content is rendered by ListenStageContent.
      if (sState.stage == DraftStage.LISTEN) {
        // Receives the same voice and record callbacks as RecordDock. Both sets must stay
        // identical, or the two controls will behave differently.
        ListenStageContent(
          state = sState,
          gate = gate,
          vm = vm,
          dep01Enabled = vm.dep01Enabled(),
          listening = listening,
          partialText = partialText,
          recording = recording,
          onVoiceStart = {
            when {
              ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> {
                holdActive = false
                partialText = ""
                starter?.invoke()
              }
              else -> permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
          },
          onVoiceReleaseOrStop = {
            holdActive = false
            recognizer?.stopListening()
          },
          onVoiceHold = {
            when {
              listening -> {
                holdActive = false
                recognizer?.stopListening()
              }
              ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> {
                holdActive = true
                starter?.invoke()
              }
              else -> {
                holdActive = false
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
              }
            }
          },
          onToggleRecord = {
            when {
              recording -> recording = false
              ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
                agreementDraftScreenStartLocalRecording(recordingState, context, recorderState, recordFile, vm)
              else -> recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
          },
        )
      } else if (sState.listenStageUsed) {
        // Type-specific organize content.
        when (sState.docKind) {
          "receipt" -> ReceiptOrganizeStageContent(sState, p, vm, onCreated)
          "settlement_confirm" -> SettlementOrganizeStageContent(sState, p, vm, onCreated)
          else -> OrganizeStageContent(sState, p, vm, onCreated)
        }
      } else {
        // Legacy path, used when the listen stage was not used.
        LegacyOrganizeContent(
          state = sState,
          p = p,
          vm = vm,
          onCreated = onCreated,
          mode = mode,
          space = space,
        )
      }

      Spacer(Modifier.height(16.dp))
    }
  }

  // Speaker reassignment: shows the original text and lets the user pick another participant.
  sState.speakerPickerRecordId?.let { pickId ->
    AlertDialog(
      onDismissRequest = { vm.closeSpeakerPicker() },
      title = { Text("改说话人") },
      text = {
        val original = sState.records.firstOrNull { it.id == pickId }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
          // If the record is no longer in the list, the quote shows empty rather than failing.
          Text("原话：「${original?.rawText.orEmpty()}」", style = MaterialTheme.typography.bodySmall)
          // Choosing a participant reassigns at once. This dialog has no separate confirm step.
          Text("改了说话人，需要新说话人本人重新确认。", style = MaterialTheme.typography.bodySmall)
          sState.participants.forEach { option ->
            TextButton(onClick = { vm.reassignSpeaker(pickId, option.id) }) {
              Text("${option.displayName}（${option.roleName}）")
            }
          }
        }
      },
      confirmButton = { TextButton(onClick = { vm.closeSpeakerPicker() }) { Text("取消") } },
    )
  }

  // Rename a participant; the field is preloaded with the current name.
  sState.renamingParticipantId?.let {
    // The dialog is shown whenever a rename id is set. Text edits go to the ViewModel, so the
    // field survives recomposition.
    AlertDialog(
      onDismissRequest = { vm.cancelRenameParticipant() },
      title = { Text("改名") },
      text = {
        OutlinedTextField(
          value = sState.renamingText,
          onValueChange = vm::setRenamingText,
          singleLine = true,
          label = { Text("名称") },
          modifier = Modifier.fillMaxWidth().testTag("rename-participant"),
        )
      },
      confirmButton = {
        TextButton(onClick = { vm.confirmRenameParticipant() }) {
          Text("确定", color = p.sealRed)
        }
      },
      dismissButton = {
        TextButton(onClick = { vm.cancelRenameParticipant() }) { Text("取消") }
      },
    )
  }
}
