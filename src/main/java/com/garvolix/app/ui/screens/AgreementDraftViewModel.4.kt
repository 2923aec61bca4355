package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import com.garvolix.app.data.ConfirmOutcome
import com.garvolix.app.data.ListenSession
import com.garvolix.app.data.RecordInputMode
import com.garvolix.app.data.UtteranceSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AgreementDraftViewModel : ViewModel() {
    private val _state = MutableStateFlow(AgreementDraftState())

    fun selectSpeaker(id: String) {
        // An unknown id is ignored without any message.
        if (_state.value.participants.none { it.id == id }) return

        _state.update { state ->
            state.copy(
                activeSpeakerId = id,
                // Switching speaker ends any relay and clears both messages.
                relayMode = false,
                relayTargetId = "",
                statusMessage = null,
                errorMessage = null,
            )
        }
    }

    fun setRelayMode(enabled: Boolean) {
        val state = _state.value

        // Turning relay off keeps relayTargetId, so turning it back on restores the earlier
        // target.
        if (!enabled) {
            _state.update {
                it.copy(
                    relayMode = false,
                )
            }
            return
        }

        val active = ListenSession.participant(state.participants, state.activeSpeakerId)
        val recorder = ListenSession.recorder(state.participants)
        // Only the recorder may relay; with no active speaker the message uses a placeholder name.
        if (active == null || recorder == null || active.id != recorder.id) {
            val name = active?.name ?: "还没选"
            _state.update {
                it.copy(
                    errorMessage = "只有记录人才能替别人转述；现在拿手机的是「$name」。",
                )
            }
            return
        }

        val nonRecorder = state.participants.firstOrNull { !it.isRecorder }
        if (nonRecorder == null) {
            _state.update {
                it.copy(
                    errorMessage = "先加一位在场说话人，才能替对方转述。",
                )
            }
            return
        }

        _state.update {

            it.copy(
                relayMode = true,
                // Keep the chosen target, else default to the first non-recorder.
                relayTargetId = state.relayTargetId.ifBlank { nonRecorder.id },
            )
        }
    }

    /**
     * The id is not checked here; an unknown id only surfaces when a record is added, which then
     * does nothing.
     */
    fun setRelayTarget(id: String) {
        _state.update {
            it.copy(
                relayTargetId = id,
            )
        }
    }

    /**
     * Editing the text drops any pending voice text and the current error.
     */
    fun updateDraftInput(text: String) {
        _state.update {
            it.copy(
                draftInput = text,
                errorMessage = null,
                pendingVoiceText = null,
            )
        }
    }

    fun addTranscriptCard(raw: String, inputMode: RecordInputMode = RecordInputMode.TYPED) {
        val state = _state.value
        val validationError = ListenSession.canAddRecord(
            participants = state.participants,
            activeSpeakerId = state.activeSpeakerId,
            relayMode = state.relayMode,
            relayTargetId = state.relayTargetId,
            raw = raw,
        )

        if (validationError != null) {
            _state.update {
                it.copy(
                    errorMessage = validationError,
                    pendingVoiceText = null,
                )
            }
            return
        }

        // The `!!` throws if no recorder or active speaker is found, so this relies on the check
        // above having passed.
        val recorder = ListenSession.recorder(state.participants)!!

        val active = ListenSession.participant(state.participants, state.activeSpeakerId)!!

        val relayTarget = ListenSession.participant(state.participants, state.relayTargetId)

        // In relay mode with a target id that matches no participant, this returns without adding
        // a record or setting any message.
        val subject = if (state.relayMode) relayTarget ?: return else active

        val source = if (state.relayMode) UtteranceSource.RELAYED else UtteranceSource.ORIGINAL

        val record = ListenSession.newRecord(state.participants, subjectId = subject.id, source = source, raw = raw, inputMode = inputMode)

        // Numbered from the list read before the update: with 2 records, the hint reads "第 3 条".
        val recordedNo = state.records.size + 1

        val hint =
            if (source == UtteranceSource.RELAYED) {
                "已记下第 $recordedNo 条：这是记录人 ${recorder.name} 替 ${subject.name} 转述的（${inputMode.label}）。" +
                    "要等 ${subject.name} 本人确认。"
            } else {
                "已记下第 $recordedNo 条：${subject.name} 的${inputMode.label}原话。请 ${subject.name} 本人核对下面的复述。"
            }

        // Relay mode and its target end with every added record, so each relayed record needs
        // relay turned on again.
        _state.update {
            it.copy(
                records = it.records + record,
                draftInput = "",
                relayMode = false,
                relayTargetId = "",
                statusMessage = hint,
                errorMessage = null,
                pendingVoiceText = null,
            )
        }
    }

    fun removeRecord(recordId: String) {
        val state = _state.value

        val record = state.records.firstOrNull { it.id == recordId } ?: return

        // Confirmed records can't be removed here; only unconfirmed ones are withdrawn.
        if (record.confirmed) {
            _state.update {
                it.copy(
                    errorMessage = "这条已经本人确认了，不能直接删。要改请${record.subjectName}本人点「不对，我改」。",
                )
            }
            return
        }
        _state.update {
            it.copy(
                records = it.records.filterNot { r -> r.id == recordId },
                statusMessage = "已撤回这条还没确认的记录。",
                errorMessage = null,
            )
        }
    }

    fun confirmRecord(recordId: String) {
        val state = _state.value
        // Only Confirmed replaces the record list; the other outcomes set a message and leave
        // records unchanged.
        when (val outcome = ListenSession.confirm(state.records, state.participants, recordId, state.activeSpeakerId)) {
            is ConfirmOutcome.Confirmed -> {
                _state.update {
                    it.copy(
                        records = outcome.records,
                        statusMessage =
                            "已记下：${outcome.record.subjectName}本人确认" +
                                "「${ListenSession.labelOf(state.records, recordId)}」就是这个意思。",
                        errorMessage = null,
                    )
                }
            }
            is ConfirmOutcome.AlreadyConfirmed -> {
                // Leaves any existing error message in place.
                _state.update {
                    it.copy(
                        statusMessage = "这条已经由${outcome.record.confirmedByName}本人确认过了。",
                    )
                }
            }
            is ConfirmOutcome.RejectedNotSelf -> {
                _state.update { it.copy(errorMessage = outcome.message) }
            }
            is ConfirmOutcome.NotFound -> {
                _state.update { it.copy(errorMessage = outcome.message) }
            }
        }
    }

}
