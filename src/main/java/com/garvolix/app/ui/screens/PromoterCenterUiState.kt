/*
 * Holds one immutable snapshot of the promoter center screen: the profile and agreement gate, the
 * exam with its questions, answers and result, the commission summary and entries, the withdrawal
 * history and a withdrawal form. As a data class it can be updated through copy with altered
 * fields, and equality compares every field.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.PromoterAgreementGate
import com.garvolix.app.data.PromoterCommissionItem
import com.garvolix.app.data.PromoterCommissionSummary
import com.garvolix.app.data.PromoterExamQuestionItem
import com.garvolix.app.data.PromoterExamSubmitResponse
import com.garvolix.app.data.PromoterProfileView
import com.garvolix.app.data.PromoterWithdrawalView

/**
 * A fresh state starts with loading true, empty lists and form text, an UNKNOWN service state, a
 * pass score of 80 and the "ALIPAY" channel; the withdrawal amount is kept as raw text.
 */
data class PromoterCenterUiState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val profile: PromoterProfileView? = null,
    val displayName: String = "",
    val region: String = "",
    val agreementGate: PromoterAgreementGate = PromoterAgreementGate(),
    val examLoading: Boolean = false,
    val examPassScore: Int = 80,
    val examKeyPoints: List<String> = emptyList(),
    val examQuestions: List<PromoterExamQuestionItem> = emptyList(),
    val examAnswers: Map<String, String> = emptyMap(),
    val examResult: PromoterExamSubmitResponse? = null,
    val commissionSummary: PromoterCommissionSummary = PromoterCommissionSummary(),
    val commissions: List<PromoterCommissionItem> = emptyList(),
    val withdrawals: List<PromoterWithdrawalView> = emptyList(),
    val withdrawAmountYuan: String = "",
    val withdrawChannel: String = "ALIPAY",
    val withdrawAccountName: String = "",
    val withdrawAccountMask: String = "",
    val error: String? = null,
    val message: String? = null,
    val serviceState: CommercialRules.CommercialServiceState = CommercialRules.CommercialServiceState.UNKNOWN,
    val payoutUnavailable: Boolean = false
)
