/*
 * Holds the promoter screen's state in one StateFlow and changes it through repository calls. load
 * fetches the profile and, based on its status, then fetches either the exam or commissions and
 * withdrawals in parallel. The apply, exam and withdrawal actions first check a snapshot of the
 * current state. While the request runs they set busy, and on success they either load the exam or
 * reload the profile without a spinner. Every failure becomes an error message, preferring the
 * AppException message over a fixed fallback. All writes go through _state.update, so coroutines
 * that overlap merge their changes into the latest state.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AppException
import com.garvolix.app.data.CommercialRepository
import com.garvolix.app.data.CommercialRules
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PromoterCenterViewModel(private val repo: CommercialRepository) : ViewModel() {
    private val _state = MutableStateFlow(PromoterCenterUiState())
    val state: StateFlow<PromoterCenterUiState> = _state.asStateFlow()

    /**
     * Lets the screen apply any edit, such as form fields, as one atomic update. No validation
     * runs here; checks happen only when a submit method reads the state.
     */
    fun set(block: (PromoterCenterUiState) -> PromoterCenterUiState) = _state.update(block)

    fun load(showSpinner: Boolean = true) {
        viewModelScope.launch {
            // The spinner shows only when no profile is loaded yet. Refreshes after a passed exam
            // or a withdrawal pass false, so the existing profile stays on screen during the
            // reload.
            _state.update { it.copy(loading = showSpinner && it.profile == null, error = null) }
            repo.getPromoterMe().onSuccess { me ->
                _state.update { it.copy(loading = false, profile = me, serviceState = CommercialRules.CommercialServiceState.ENABLED) }
                // Status matching ignores case. For example, "APPLIED" becomes "applied" and goes
                // to the exam even when isExamPassed is true, and "ACTIVE" skips the exam. An
                // unlisted status such as "x" goes to the exam unless isExamPassed is true.
                val st = me.status.lowercase()
                // Statuses awaiting the exam, or unknown statuses without a passed exam, go to the exam
                if (st !in listOf("applied", "pending_exam", "exam_required") &&
                    (st in listOf("unapplied", "none", "", "rejected", "active", "approved", "exam_passed", "pending_review", "reviewing", "frozen", "suspended", "revoked") || me.isExamPassed)
                ) {
                    // Only these statuses fetch earnings. Statuses such as unapplied, rejected or
                    // revoked, which skip the exam, trigger no further request.
                    if (st in listOf("active", "approved", "exam_passed", "pending_review", "reviewing", "frozen", "suspended")) {
                        loadEarningsAndWithdrawals()
                    }
                } else {
                    loadExam()
                }
            }.onFailure { e ->
                val app = e as? AppException
                // serviceState changes to DISABLED only for an AppException whose codes
                // CommercialRules reports as promoter-disabled. Any other failure keeps the
                // previous service state.
                _state.update {
                    it.copy(
                        loading = false,
                        error = app?.message ?: "推广员状态加载失败",
                        serviceState = if (app != null && CommercialRules.isPromoterDisabled(app.code, app.errorCode)) CommercialRules.CommercialServiceState.DISABLED else it.serviceState,
                    )
                }
            }
        }
    }

    /** 拉取合规培训考试题目。 */
    fun loadExam() {
        viewModelScope.launch {
            _state.update { it.copy(examLoading = true, error = null) }
            repo.getPromoterExam().onSuccess { ex ->
                _state.update {
                    // Answers are cleared along with the new question set, so choices from an
                    // earlier set cannot count toward the answer total checked in submitExam.
                    it.copy(
                        examLoading = false,
                        examPassScore = ex.resolvedPassScore(),
                        examKeyPoints = ex.resolvedKeyPoints(),
                        examQuestions = CommercialRules.examQuestionsFromRaw(ex.resolvedQuestions()),
                        examAnswers = emptyMap(),
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(examLoading = false, error = (e as? AppException)?.message ?: "加载培训考试题目失败") }
            }
        }
    }

    /** 并行拉取收益与提现记录。 */
    fun loadEarningsAndWithdrawals() {
        viewModelScope.launch {
            // Both requests start before either is awaited, so they run concurrently, and the
            // await order does not change the result.
            val c = async { repo.listCommissions() }
            val w = async { repo.listWithdrawals() }
            val cr = c.await()
            val wr = w.await()
            // Only AppException failures are checked for the payout code; any failure leaves the
            // old lists shown and is reported in the error state.
            val errs = listOf(cr.exceptionOrNull() as? AppException, wr.exceptionOrNull() as? AppException).filterNotNull()
            val payoutBlock = errs.any { CommercialRules.isPayoutUnconfigured(it.code, it.errorCode) }
            // payoutUnavailable can be turned on here but never off, because of the OR with the
            // old value. The error prefers the commissions failure over the withdrawals one, and
            // when both succeed the previous error is kept.
            _state.update {
                it.copy(
                    commissionSummary = cr.getOrNull()?.resolvedSummary() ?: it.commissionSummary,
                    commissions = cr.getOrNull()?.resolvedItems() ?: it.commissions,
                    withdrawals = wr.getOrNull() ?: it.withdrawals,
                    payoutUnavailable = payoutBlock || it.payoutUnavailable,
                    error = (cr.exceptionOrNull() ?: wr.exceptionOrNull())
                        ?.let { e -> (e as? AppException)?.message ?: "收益或提现记录加载失败" } ?: it.error,
                )
            }
        }
    }

    /** 校验后提交推广员申请。 */
    fun submitApply() {
        // This snapshot is what gets submitted, so field edits made after this point are not sent.
        val s = _state.value
        if (s.displayName.trim().length < 2) {
            _state.update { it.copy(error = "请输入至少 2 个字的展示称呼") }
            return
        }
        if (!s.agreementGate.isAllAccepted) {
            _state.update { it.copy(error = "请逐份勾选全部 4 份合规协议后再提交申请") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.applyPromoter(s.displayName, s.region, s.agreementGate).onSuccess { me ->
                _state.update {
                    it.copy(busy = false, profile = me, message = "申请已提交（零入门费 · 单级推广）；请完成合规培训与考试。")
                }
                // After a successful application the exam is fetched directly; the profile
                // returned by the call is used instead of reloading it.
                loadExam()
            }.onFailure { e ->
                _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "提交申请失败") }
            }
        }
    }

    /** 记录某道考题所选的选项。 */
    fun selectExamAnswer(questionId: String, optionKey: String) {
        // The map is keyed by question id, so choosing again for the same question replaces the
        // earlier option and the map size counts distinct questions answered.
        _state.update { st -> st.copy(examAnswers = st.examAnswers + (questionId to optionKey), error = null) }
    }

    fun submitExam() {
        val s = _state.value
        if (s.examQuestions.isEmpty()) {
            _state.update { it.copy(error = "暂无可提交的考试题目，请刷新重试") }
            return
        }
        // Only the number of answers is compared, not which ids they use. For example, 4 answers
        // to 5 questions produces the error citing 5.
        if (s.examAnswers.size < s.examQuestions.size) {
            _state.update { it.copy(error = "请先完成全部 ${s.examQuestions.size} 道题目后再交卷") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.submitPromoterExam(s.examAnswers).onSuccess { r ->
                _state.update {
                    it.copy(
                        busy = false, examResult = r,
                        message = r.message ?: (if (r.passed) "考试通过（得分 ${r.score} 分）！" else "未通过（得分 ${r.score} 分）；任一红线题答错均不通过，可核对要点后重考。"),
                    )
                }
                // A pass triggers a silent profile reload, which routes by the new status and may
                // fetch earnings instead of the exam.
                if (r.passed) load(showSpinner = false)
            }.onFailure { e ->
                _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "提交考试失败") }
            }
        }
    }

    /** 校验后提交提现申请；金额以元填写。 */
    fun submitWithdrawal() {
        val s = _state.value
        // The bounds 100 and 5,000,000 cents correspond to ¥1.00 and ¥50,000.00. A null result is
        // treated as invalid input.
        val amountCents = CommercialRules.parseYuanToCents(s.withdrawAmountYuan, 100L, 5_000_000L)
        if (amountCents == null) {
            _state.update { it.copy(error = "请输入有效提现金额（至少 ¥1.00，最多两位小数）") }
            return
        }
        if (s.withdrawAccountName.trim().length < 2) {
            _state.update { it.copy(error = "请填写真实收款户名（须与本人身份一致）") }
            return
        }
        if (s.withdrawAccountMask.trim().length < 4) {
            _state.update { it.copy(error = "请填写脱敏收款账号或尾号（切勿输入完整银行卡号或密码）") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.createWithdrawal(
                amountCents,
                s.withdrawChannel,
                s.withdrawAccountName,
                s.withdrawAccountMask,
            ).onSuccess {
                _state.update {
                    it.copy(
                        busy = false, withdrawAmountYuan = "",
                        message = "提现申请已提交（待打款） · 提现仅登记申请：状态只展示「待打款/已打款」，打款与到账以支付机构为准，不承诺时间，不展示到账完成类确定语义。",
                    )
                }
                // The silent reload fetches commissions and withdrawals again when the status
                // qualifies, so the new request can appear in the list.
                load(showSpinner = false)
            }.onFailure { e ->
                _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "提现申请失败") }
            }
        }
    }
}
