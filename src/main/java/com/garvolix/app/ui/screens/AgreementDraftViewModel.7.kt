package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import com.garvolix.app.data.AmountCandidate
import com.garvolix.app.data.DraftClause
import com.garvolix.app.data.MethodCandidate
import com.garvolix.app.data.SourceKind
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AgreementDraftViewModel : ViewModel() {
    private val _state = MutableStateFlow(AgreementDraftState())

    fun updateTitle(text: String) {
        _state.update {
            val next = it.copy(draftTitle = text, titleSuggested = false, noticeText = null)
            // Only receipts keep their confirmations when the title changes. Every other document
            // kind runs clearDocumentConfirmations on each title edit.
            if (it.docKind == "receipt") next else clearDocumentConfirmations(next)
        }
    }

    fun updateReason(text: String) {
        _state.update {
            val next = it.copy(reasonText = text, reasonSuggested = false, noticeText = null)
            // The reason follows the same rule as the title: receipts skip
            // clearDocumentConfirmations and every other kind runs it.
            if (it.docKind == "receipt") next else clearDocumentConfirmations(next)
        }
    }

    fun updateInitiatorAlias(text: String) {
        // The alias, counterparty phone and signing mode never call clearDocumentConfirmations.
        _state.update { it.copy(initiatorAlias = text) }
    }

    fun updateCounterpartyPhone(text: String) {
        _state.update { it.copy(counterpartyPhone = text, noticeText = null) }
    }

    fun updateMethod(text: String) {
        _state.update {
            // 手改方式：不再对应任何候选
            clearDocumentConfirmations(it.copy(
                methodInput = text,
                methodSuggested = false,
                methodCandidateId = null,
                methodManuallyEdited = true,
            ))
        }
    }

    fun chooseMethodCandidate(candidate: MethodCandidate) {
        _state.update {
            clearDocumentConfirmations(it.copy(
                methodInput = candidate.method,
                methodCandidateId = candidate.id,
                methodManuallyEdited = false,
                noticeText = null,
            ))
        }
    }

    /**
     * 用户确认已知晓内容被修改通知后，去掉该通知。
     */
    fun clearContentChangedNotice() {
        _state.update {
            it.copy(
                contentChanged = false,
            )
        }
    }

    fun updateSigningMode(mode: String) {
        _state.update { it.copy(signingMode = mode, noticeText = null) }
    }

    fun updateAmount(text: String) {
        // 手工输入金额：不再对应任何候选
        _state.update {
            clearDocumentConfirmations(it.copy(
                agreementAmountInput = text,
                amountCandidateId = null,
                amountManuallyEdited = true,
                noticeText = null,
            ))
        }
    }

    fun chooseAmountCandidate(candidate: AmountCandidate) {
        // A reference price never becomes the amount. It only sets the notice, and the amount,
        // candidate id and confirmations stay untouched.
        if (candidate.isReference()) {
            // 参考价/估价不可选，只展示提示
            _state.update {
                it.copy(
                    noticeText = "这是原话里的参考价/估价（如购买价/原价），不是本约定的赔偿金额，不能作为当前版本。",
                )
            }
            return
        }
        _state.update {
            clearDocumentConfirmations(it.copy(
                agreementAmountInput = candidate.yuanInput,
                amountCandidateId = candidate.id,
                amountManuallyEdited = false,
                noticeText = null,
            ))
        }
    }

    // 再点同一个标签就收起
    fun toggleTag(key: String) {
        _state.update { it.copy(expandedTagKey = if (it.expandedTagKey == key) null else key) }
    }

    /** 改某条的标题或内容；来自本人确认原话的条目会标注已被改过。 */
    fun updateClause(index: Int, title: String? = null, content: String? = null) {
        // A null title or content keeps the clause's current value. An out-of-range index changes
        // no clause, but clearDocumentConfirmations and the notice reset still run.
        _state.update { s ->
            val clauses = s.clauses.mapIndexed { i, c ->
                if (i != index) c else c.copy(
                    title = title ?: c.title,
                    content = content ?: c.content,
                    sourceText = if (c.confirmedSource) "来源：记录人改过，和原话不一致（原话仍保留在听记录里）" else c.sourceText,
                    edited = true,
                )
            }
            clearDocumentConfirmations(s.copy(clauses = clauses, noticeText = null))
        }
    }

    fun addEmptyClause() {
        _state.update {
            // The id is "user-" plus the first 8 characters of a random UUID, for example
            // "user-3f2a9c1b".
            clearDocumentConfirmations(it.copy(clauses = it.clauses + DraftClause(
                localId = "user-${UUID.randomUUID().toString().take(8)}",
                title = "补的一条",
                content = "",
                sourceKind = SourceKind.USER_INPUT,
                sourceText = "来源：记录人补的，还没有本人确认",
            )))
        }
    }

    /** 删一条；本人确认过的原话不能删，只给提示。 */
    fun removeClause(index: Int) {
        // An index past the end returns before any state change.
        val target = _state.value.clauses.getOrNull(index) ?: return
        if (target.confirmedSource) {
            _state.update {
                it.copy(
                    noticeText = "这条来自本人确认过的原话，不能删。要让本人改口，请回「听」阶段由本人点「不对，我改」。",
                )
            }
            return
        }
        _state.update { s ->
            val kept = s.clauses.filterIndexed { i, _ -> i != index }
            // Deleting leaves noticeText as it was, so an earlier notice stays visible.
            clearDocumentConfirmations(s.copy(clauses = kept))
        }
    }

    /**
     * Changing the holder keeps both the confirmations and the notice.
     */
    fun setCurrentHolder(participantId: String) {
        _state.update {
            it.copy(
                currentHolderParticipantId = participantId,
            )
        }
    }
}
