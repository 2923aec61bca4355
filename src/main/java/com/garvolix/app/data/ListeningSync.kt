/*
 * Builds one listening save request from a local draft's participants, utterance records and
 * clauses, but only when the participant set passes the phone checks. build calls canEnable first
 * and returns null if that fails or there are no records. It then maps each list to its payload
 * type on its own. The recorder's phone always comes from myPhone, never from the participant's
 * phone field, both in the check and in the payload.
 */
package com.garvolix.app.data

object ListeningSync {
    /**
     * Matches exactly 11 digits starting with 1, so surrounding spaces fail and values are trimmed
     * before matching.
     */
    private val phoneRegex = Regex("^1\\d{10}$")

    /**
     * 云端倾听可用必须全部满足：至少 2 人、记录者唯一、所有人都是合法手机号且不重复。
     */
    fun canEnable(participants: List<DraftParticipant>, myPhone: String): Boolean {
        if (participants.size < 2) return false
        // Zero recorders and two or more recorders are both rejected.
        if (participants.count { it.isRecorder } != 1) return false
        val recorder = myPhone.trim()
        if (!recorder.matches(phoneRegex)) return false
        val bindings = participants.map { participant ->
            if (participant.isRecorder) recorder else participant.phone.orEmpty().trim()
        }
        if (bindings.any { !it.matches(phoneRegex) }) return false
        // A repeated phone makes the set smaller, e.g. bindings [a, b, a] give a set of size 2
        // against a list of 3, so the result is false.
        return bindings.toSet().size == bindings.size
    }

    /**
     * 条款 source 至少绑定 1 条 evidence；没有关联记录的条款不会进入送审集合，最多发送 100 条。
     */
    fun build(
        participants: List<DraftParticipant>,
        records: List<UtteranceRecord>,
        clauses: List<DraftClause>,
        myPhone: String
    ): ListeningSaveRequest? {
        if (records.isEmpty() || !canEnable(participants, myPhone)) return null
        val recorderPhone = myPhone.trim()
        // getValue below cannot throw, because every participant's id is inserted here first.
        val phoneById = participants.associate { participant ->
            participant.id to if (participant.isRecorder) recorderPhone else participant.phone.orEmpty().trim()
        }
        val syncParticipants = participants.map { participant ->
            ListeningParticipantPayload(
                participantKey = participant.id,
                name = participant.name,
                role = participant.role.label,
                isRecorder = participant.isRecorder,
                boundPhone = phoneById.getValue(participant.id)
            )
        }

        val recordPayload = records.map { record ->
            ListeningRecordPayload(
                recordKey = record.id,
                subjectParticipantKey = record.subjectId,
                subjectName = record.subjectName,
                saidByParticipantKey = record.saidById,
                saidByName = record.saidByName,
                source = if (record.isRelayed) "relayed" else "original",
                inputMode = when (record.inputMode) {
                    /**
                     * The when covers every input mode, so each new enum value needs its own wire
                     * string here.
                     */
                    com.garvolix.app.data.RecordInputMode.TYPED -> "typed"
                    com.garvolix.app.data.RecordInputMode.SYSTEM_VOICE -> "voice"
                    com.garvolix.app.data.RecordInputMode.LOCAL_ASR -> "local_asr"
                },
                rawText = record.rawText,
                versions = record.restatements.mapIndexed { index, restatement ->
                    ListeningVersionPayload(
                        versionIndex = index,
                        text = restatement.text,
                        savedByName = restatement.savedByName
                    )
                }
            )
        }

        // mapNotNull drops clauses with no recordId before take(100), so the cap counts only
        // linked clauses and keeps the first 100 in their original order.
        val allClausePayload = clauses.mapNotNull { clause ->
            val recordServerId = clause.recordId ?: return@mapNotNull null
            ListeningSourcePayload(
                sourceKey = "clause-${clause.id}",
                targetType = "clause",
                targetKey = clause.id,
                finalValue = clause.content,
                sourceRecordKeys = listOf(recordServerId),
                derivation = "direct",
                status = "unconfirmed_core"
            )
        }.take(100)

        return ListeningSaveRequest(syncParticipants, recordPayload, allClausePayload)
    }
}
