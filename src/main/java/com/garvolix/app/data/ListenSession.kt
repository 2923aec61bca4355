/*
 * Validates and applies changes to a listening session's utterance records: creating a record with
 * its first composed restatement, confirming, revising, reassigning a speaker and choosing a
 * corrected amount. Every mutator takes the current records and participants and never changes the
 * input list. It copies the list, replaces the one record at its index, and returns an outcome
 * that carries the new list, or a message when the change is refused. Participant and record
 * lookups match ids and take the first hit. gate then summarises which records are still
 * unconfirmed, and by whom, to decide whether the session may move on.
 */
package com.garvolix.app.data

import java.util.UUID

object ListenSession {

    /**
     * Null means no participant is flagged as recorder, and callers below treat that as relaying
     * being impossible.
     */
    fun recorder(participants: List<DraftParticipant>): DraftParticipant? =
        participants.firstOrNull { it.isRecorder }

    fun counterparty(participants: List<DraftParticipant>): DraftParticipant? =
        participants.firstOrNull { it.role == ParticipantRole.COUNTERPARTY }

    fun participant(participants: List<DraftParticipant>, id: String): DraftParticipant? =
        participants.firstOrNull { it.id == id }

    fun personLabel(p: DraftParticipant): String = "${p.name}（${p.role.label}）"

    fun newRecord(
        participants: List<DraftParticipant>,
        subjectId: String,
        source: UtteranceSource,
        rawText: String,
        inputMode: RecordInputMode = RecordInputMode.TYPED,
        id: String = UUID.randomUUID().toString(),
        now: Long = System.currentTimeMillis(),
    ): UtteranceRecord {
        // error() throws IllegalStateException, so an unknown subjectId aborts creation;
        // canAddRecord reports problems as a message instead.
        val subject = participant(participants, subjectId)
            ?: error("记录失败：找不到说话人")
        // The trimmed text is both stored and passed to the composer, so surrounding whitespace
        // never reaches the record.
        val clean = rawText.trim()
        val rec = recorder(participants)
        val saidById: String
        val saidByName: String
        // A relayed line keeps the person relayed for as subject but credits the recorder as the
        // one who said it. For example, recorder R relaying for counterparty C gives subjectId C
        // and saidById R. With no recorder, it falls back to the subject.
        when {
            source == UtteranceSource.RELAYED && rec != null -> {
                saidById = rec.id
                saidByName = rec.name
            }
            else -> {
                saidById = subject.id
                saidByName = subject.name
            }
        }
        // The record starts with exactly one restatement version, the composed draft, which has no
        // savedByName and is stamped with now.
        val draft = RestatementComposer.compose(clean)
        return UtteranceRecord(
            id = id,
            subjectId = subject.id,
            subjectName = subject.name,
            saidById = saidById,
            saidByName = saidByName,
            source = source,
            rawText = clean,
            restatements = listOf(RestatementVersion(text = draft, savedAt = now)),
            inputMode = inputMode,
        )
    }

    /**
     * Returns null when adding is allowed, otherwise only the first failing reason, checked in
     * order: participant count, blank text, unknown speaker, then the relay rules.
     */
    fun canAddRecord(
        participants: List<DraftParticipant>,
        activeSpeakerId: String,
        relayMode: Boolean,
        relayTargetId: String,
        rawText: String,
    ): String? {
        // Only the count is checked here, not which roles are present.
        if (participants.size < 2) {
            return "先在「这份约定有谁？」里加上在场的人（至少记录人 + 一位说话人），再记第一段。"
        }
        if (rawText.trim().isEmpty()) return "请先说出或写下这一段话。"
        val active = participant(participants, activeSpeakerId) ?: return "请先选择现在说话的人。"

        if (relayMode) {
            val rec = recorder(participants) ?: return "没有记录人，没法转述。"
            if (active.id != rec.id) {
                return "只有记录人替别人转述；${active.name} 自己的话请用「本人原话」。"
            }
            val target = participant(participants, relayTargetId)
                ?: return "请先选择替谁转述。"
            if (target.id == rec.id) return "不能替自己转述；记录人自己的话请用「本人原话」。"
            // This also rejects a target holding the recorder role when it is not the participant
            // that recorder() returned first.
            if (target.role == ParticipantRole.INITIATOR_RECORDER) {
                return "不能替记录人转述。"
            }
        }
        return null
    }

    /** @param confirmerId 当前手机持有人；必须等于该条 subjectId 才能确认。 */
    fun confirm(
        records: List<UtteranceRecord>,
        participants: List<DraftParticipant>,
        recordId: String,
        confirmerId: String,
        now: Long = System.currentTimeMillis(),
    ): ConfirmOutcome {
        // Checks run in this order: missing record, unknown holder, already confirmed, wrong
        // person, blank restatement.
        val index = records.indexOfFirst { it.id == recordId }
        if (index < 0) return ConfirmOutcome.NotFound("这条记录已经不在了，请重新说一次。")
        val record = records[index]
        val confirmer =
            participant(participants, confirmerId) ?: return ConfirmOutcome.RejectedNotSelf("请先选现在拿手机的人是谁。")
        // This comes before the identity check, so even a non-subject holder gets the unchanged
        // list back rather than a rejection.
        if (record.confirmed) return ConfirmOutcome.AlreadyConfirmed(records, record)
        if (confirmer.id != record.subjectId) {
            return ConfirmOutcome.RejectedNotSelf(notSelfMessage(record))
        }
        // A blank restatement is reported through RejectedNotSelf with its own message, because
        // there is no separate outcome for it.
        if (record.current.text.isBlank()) {
            return ConfirmOutcome.RejectedNotSelf("这条复述还是空的，请先补上 App 听到的意思。")
        }
        val updated = record.copy(confirmedByName = confirmer.name, confirmedAt = now)
        // A fresh copy keeps the caller's list untouched; the result has the same size and order.
        val list = records.toMutableList()
        list[index] = updated
        return ConfirmOutcome.Confirmed(list, updated)
    }

    /** @param editorId 当前手机持有人；必须等于该条 subjectId 才能改。 */
    fun revise(
        records: List<UtteranceRecord>,
        participants: List<DraftParticipant>,
        recordId: String,
        editorId: String,
        newText: String,
        now: Long = System.currentTimeMillis(),
    ): ReviseOutcome {
        val index = records.indexOfFirst { it.id == recordId }
        if (index < 0) return ReviseOutcome.NotFound("这条记录已经不在了，请重新说一次。")
        val record = records[index]
        val editor =
            participant(participants, editorId) ?: return ReviseOutcome.Invalid("请先选现在拿手机的人是谁。")
        if (editor.id != record.subjectId) {
            // Reuses the confirm wording, with every occurrence of the confirm verb swapped for
            // the edit verb.
            return ReviseOutcome.RejectedNotSelf(notSelfMessage(record).replace("确认", "改"))
        }
        val clean = newText.trim()
        if (clean.isEmpty()) return ReviseOutcome.Invalid("改后的说法不能空着。")
        // The comparison uses the trimmed text, so an edit that only changes surrounding
        // whitespace is refused.
        if (clean == record.current.text) return ReviseOutcome.Invalid("和现在记的一样，不用改。")
        // Versions are appended and earlier ones are kept, so the list order is the edit history
        // and the last entry is the newest.
        val version = RestatementVersion(text = clean, savedByName = editor.name, savedAt = now)
        // A new restatement clears any earlier confirmation.
        val updated = record.copy(
            restatements = record.restatements + version,
            confirmedByName = null,
            confirmedAt = null,
        )
        val list = records.toMutableList()
        list[index] = updated
        return ReviseOutcome.Revised(list, updated)
    }

    /**
     * Unlike confirm and revise, this takes no holder id; it validates only the record and the new
     * subject.
     */
    fun reassign(
        records: List<UtteranceRecord>,
        participants: List<DraftParticipant>,
        recordId: String,
        newSubjectId: String,
    ): ReassignOutcome {
        val index = records.indexOfFirst { it.id == recordId }
        if (index < 0) return ReassignOutcome.NotFound("这条记录已经不在了。")
        val record = records[index]
        val subject =
            participant(participants, newSubjectId) ?: return ReassignOutcome.Invalid("找不到要改成的说话人。")
        val rec = recorder(participants)
        // With no recorder, rec?.id is null and never equals subject.id, so this check passes.
        if (record.isRelayed && subject.id == rec?.id) {
            return ReassignOutcome.Invalid("转述记录的说话人不能改成记录人自己；请删掉重记成本人原话。")
        }

        val saidById: String
        val saidByName: String
        // Applies the same sayer rule as newRecord, keyed on the stored relay flag instead of a
        // source argument; restatements are left as they are.
        when {
            record.isRelayed && rec != null -> {
                saidById = rec.id
                saidByName = rec.name
            }
            else -> {
                saidById = subject.id
                saidByName = subject.name
            }
        }
        // A new speaker must confirm and choose again.
        val updated = record.copy(
            subjectId = subject.id,
            subjectName = subject.name,
            saidById = saidById,
            saidByName = saidByName,
            confirmedByName = null,
            confirmedAt = null,
            chosenAmountCents = null,
            chosenAmountByName = null,
            chosenAmountAt = null,
        )
        val list = records.toMutableList()
        list[index] = updated
        return ReassignOutcome.Reassigned(list, updated)
    }

    /** 仅该条记录本人手机上可选；记录人不能替他点。 */
    fun chooseAmountVersion(
        records: List<UtteranceRecord>,
        participants: List<DraftParticipant>,
        recordId: String,
        chooserId: String,
        cents: Long,
        now: Long = System.currentTimeMillis(),
    ): ChooseAmountOutcome {
        val index = records.indexOfFirst { it.id == recordId }
        if (index < 0) return ChooseAmountOutcome.NotFound("这条记录已经不在了。")
        val record = records[index]
        val chooser =
            participant(participants, chooserId) ?: return ChooseAmountOutcome.Invalid("请先选现在拿手机的人是谁。")
        if (chooser.id != record.subjectId) {
            return ChooseAmountOutcome.RejectedNotSelf(
                "只有${record.subjectName}本人能选金额以哪一版为准；记录人不能替他选。请把手机交给${record.subjectName}。",
            )
        }
        // Both ends of every correction pair are allowed. For example, pairs 10000→8000 and
        // 8000→7500 give {10000, 8000, 7500}. With no pairs, every choice is refused.
        val allowed = record.correctionPairs.flatMap { listOf(it.beforeCents, it.afterCents) }.toSet()
        if (cents !in allowed) {
            return ChooseAmountOutcome.Invalid("这个金额不是这条原话里的改口版本。")
        }
        // Choosing an amount leaves the confirmation fields untouched.
        val updated = record.copy(
            chosenAmountCents = cents,
            chosenAmountByName = chooser.name,
            chosenAmountAt = now,
        )
        val list = records.toMutableList()
        list[index] = updated
        return ChooseAmountOutcome.Chosen(list, updated)
    }

    fun summaries(
        records: List<UtteranceRecord>,
        participants: List<DraftParticipant>,
    ): List<PersonConfirmationSummary> {
        // Yields one summary per participant, in participant order, including people with no
        // records; records whose subject matches no participant are counted nowhere.
        return participants.map { p ->
            val mine = records.filter { it.subjectId == p.id }
            PersonConfirmationSummary(
                participantId = p.id,
                name = p.name,
                role = p.role,
                total = mine.size,
                confirmed = mine.count { it.confirmed },
            )
        }
    }

    fun labelOf(records: List<UtteranceRecord>, recordId: String): String {
        val idx = records.indexOfFirst { it.id == recordId }
        // The label is the 1-based position, so the first record reads 第 1 条.
        return if (idx >= 0) "第 ${idx + 1} 条" else "这条记录"
    }

    /**
     * Every failing condition adds a reason, while the headline reflects only the highest-priority
     * one.
     */
    fun gate(records: List<UtteranceRecord>, participants: List<DraftParticipant>): ListenGate {
        val summaries = summaries(records, participants)
        val pending = records.filter { !it.confirmed }
        val reasons = mutableListOf<String>()

        if (participants.size < 2) {
            reasons.add("还没有建好在场的人：至少要有一名记录人和一位在场说话人（相对方），才能整理。")
        }
        if (records.isEmpty()) {
            reasons.add("还没有记下任何人的原话。先请在场的人把事说一遍。")
        }
        for (p in participants) {
            // A pending record whose subject is not a current participant adds no reason line
            // here, but it still blocks and still appears in pendingRecordIds.
            val mine = pending.filter { it.subjectId == p.id }
            if (mine.isEmpty()) continue
            val labels = mine.map { labelOf(records, it.id) }.joinToString("、")
            if (p.isRecorder) {
                reasons.add(
                    "${p.name}（记录人）自己还有 ${mine.size} 条没核对：$labels。请本人核对完再整理。",
                )
            } else {
                reasons.add(
                    "${p.name}还有 ${mine.size} 条没确认：$labels。请把手机交给${p.name}本人核对，记录人不能替他确认。",
                )
            }
        }

        // When nothing blocks, the else headline is still returned, together with an empty reasons
        // list.
        val blocked = records.isEmpty() || participants.size < 2 || pending.isNotEmpty()
        val title = when {
            participants.size < 2 -> "先说明这份约定有谁"
            records.isEmpty() -> "先记下几个人的原话"
            else -> "还不能开始整理"
        }
        return ListenGate(
            blocked,
            headline = title,
            reasons = reasons,
            pendingRecordIds = pending.map { it.id },
            pendingLabels = pending.map { "${labelOf(records, it.id)}（${it.subjectName}）" },
            summaries = summaries,
        )
    }

    /**
     * The wording depends on whether the record was relayed; in both cases it asks for the phone
     * to be handed to the subject.
     */
    private fun notSelfMessage(record: UtteranceRecord): String = if (record.isRelayed) {
        "这句话是替${record.subjectName}说的，需要他本人确认；记录人不能替他点。请把手机交给${record.subjectName}。"
    } else {
        "这条是${record.subjectName}的话，只能由${record.subjectName}本人确认；记录人不能替他点。请把手机交给${record.subjectName}。"
    }
}
