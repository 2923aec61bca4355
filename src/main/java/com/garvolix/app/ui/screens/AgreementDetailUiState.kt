/*
 * Holds the agreement detail screen's state as one immutable value. It starts as loading, with no
 * detail, evidence, messages or tokens, and every flag is off. Changes are made by copying the
 * value with only the changed fields.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.AgreementDetail
import com.garvolix.app.data.AgreementEvidenceResponse
import com.garvolix.app.data.AiConcessionResult
import com.garvolix.app.data.EnterpriseCounterpartyLinkView
import com.garvolix.app.data.ListeningChainView

/**
 * Proof, concession and in-person actions each have their own busy flag, and proof and concession
 * also have their own error, so each can be tracked apart from the shared busy and error fields.
 */
data class AgreementDetailUiState(
    val loading: Boolean = true,
    val detail: AgreementDetail? = null,
    val evidence: AgreementEvidenceResponse? = null,
    val busy: Boolean = false,
    val msg: String? = null,
    val error: String? = null,
    val pendingInPersonToken: String? = null,
    val inPersonBusy: Boolean = false,
    val counterpartyLink: EnterpriseCounterpartyLinkView? = null,
    val proofJson: String? = null,
    val proofBusy: Boolean = false,
    val proofError: String? = null,
    /** Снимок chain-of-listening. */
    val listeningChain: ListeningChainView? = null,
    val remoteInviteUrl: String? = null,
    val concessionBusy: Boolean = false,
    val concessionError: String? = null,
    val concessionResult: AiConcessionResult? = null,
    val concessionTargetClauseId: String? = null,
)
