package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import com.garvolix.app.data.DraftParticipant
import com.garvolix.app.data.ListenSession
import com.garvolix.app.data.ParticipantRole
import com.garvolix.app.data.UtteranceRecord
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AgreementDraftViewModel : ViewModel() {

    private val _state = MutableStateFlow(AgreementDraftState())

    // 按填写的称呼和角色加一位在场的人，并把之后记的话算在他/她名下
    fun confirmAddParticipant() {
        val s = _state.value
        val name = s.newParticipantName.trim()
        if (name.isEmpty()) {
            _state.update { it.copy(message = "请先填这位在场的人叫什么（用他/她自己的称呼）。") }
            return
        }
        // Names are compared after trimming and otherwise exactly as typed.
        if (s.participants.any { it.name.trim() == name }) {
            _state.update { it.copy(message = "已经有叫「$name」的人了，请换一个称呼。") }
            return
        }
        // 只允许一位相对方；再加人应选「见证人」
        if (s.newParticipantRole == ParticipantRole.COUNTERPARTY &&
            s.participants.any { it.role == ParticipantRole.COUNTERPARTY }
        ) {
            _state.update { it.copy(message = "已经有一位相对方了；再加人请选「见证人」。") }
            return
        }
        val person = DraftParticipant(
            id = "p-" + UUID.randomUUID().toString().take(8),
            name = name,
            role = s.newParticipantRole,
        )
        // The new person becomes both selected and active, and the name field is cleared for the
        // next entry.
        _state.update {
            it.copy(
                participants = it.participants + person,
                selectedParticipantId = person.id,
                showAddParticipant = false,
                newParticipantName = "",
                activeParticipantId = person.id,
                notice = "已加上在场的人：$name（${person.role.label}）。现在记的话会算在 $name 名下。",
                message = null,
            )
        }
    }

    fun updateParticipantRole(id: String, role: ParticipantRole) {
        val s = _state.value
        // An unknown id is ignored without a message.
        val target = ListenSession.participant(s.participants, id) ?: return
        if (target.isRecorder) return // 录者固定，不改角色
        // 相对方最多一位：改成相对方前先确认没别人占着
        if (role == ParticipantRole.COUNTERPARTY) {
            // Excluding the target itself lets the current counterparty be set to counterparty
            // again without an error.
            val other = s.participants.firstOrNull {
                it.id != id && it.role == ParticipantRole.COUNTERPARTY
            }
            if (other != null) {
                _state.update {
                    it.copy(message = "「${other.name}」已经是相对方了；一位相对方就够，其他人请标「见证人」。")
                }
                return
            }
        }
        _state.update { st ->
            st.copy(
                participants = st.participants.map { if (it.id == id) it.copy(role = role) else it },
                message = null,
            )
        }
    }

    // 只留数字、最多 11 位，存进名册
    fun updateParticipantPhone(id: String, phone: String) {
        // Non-digits are dropped before the cut, e.g. "138-1234-5678-90" becomes "13812345678".
        val digits = phone.filter { it.isDigit() }.take(11)
        _state.update { st ->
            st.copy(
                participants = st.participants.map { if (it.id == id) it.copy(phone = digits) else it },
                message = null,
            )
        }
    }

    fun startRenameParticipant(id: String) {
        val p = ListenSession.participant(_state.value.participants, id) ?: return
        _state.update { it.copy(renamingParticipantId = id, renamingText = p.name) }
    }

    fun updateRenamingText(text: String) = _state.update { it.copy(renamingText = text) }
    fun cancelRenameParticipant() = _state.update { it.copy(renamingParticipantId = null, renamingText = "") }

    // 改名只改名册展示名；已记录的原话记录逐字不动，其 subjectName/saidByName
    // 跟着同步换成新名。
    fun confirmRenameParticipant() {
        val s = _state.value
        val id = s.renamingParticipantId ?: return
        val name = s.renamingText.trim()
        if (name.isEmpty()) {
            _state.update { it.copy(message = "名字不能空着。") }
            return
        }
        // The person being renamed is excluded, so keeping the same name or only changing
        // surrounding spaces passes.
        if (s.participants.any { it.id != id && it.name.trim() == name }) {
            _state.update { it.copy(message = "已经有叫「$name」的人了。") }
            return
        }
        // Read before the update so the notice can still show the previous name.
        val oldName = s.participants.firstOrNull { it.id == id }?.name
        // Subject and speaker are matched separately, so a record where this person is both gets
        // both names changed; the utterance text itself is untouched.
        val renamedRecords = s.records.map { r ->
            var nr = r
            if (r.subjectId == id) nr = nr.copy(subjectName = name)
            if (r.saidById == id) nr = nr.copy(saidByName = name)
            nr
        }
        _state.update {
            it.copy(
                participants = it.participants.map { p -> if (p.id == id) p.copy(name = name) else p },
                records = renamedRecords,
                renamingParticipantId = null,
                renamingText = "",
                notice = "已把「$oldName」改名为「$name」，原话记录不变。",
            )
        }
    }
}
