package com.garvolix.app.data

import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Suspending calls that withdraw, confirm, advance and fetch agreements and their evidence,
// each wrapped in error mapping.
class AgreementRepository(private val api: GarvoLixApi) {

    suspend fun withdraw(id: String): Result<UpdateClausesResponse> = mapErrors {
        api.withdrawAgreement(id)
    }

    suspend fun confirm(
        id: String,
        signatureData: String? = null,
    ): Result<SignConfirmResponse> = mapErrors {
        api.confirmAgreement(id, SignConfirmRequest(signatureData))
    }

    /**
     * Only id and action are required; the other fields default to null so callers pass just what
     * their action needs.
     */
    suspend fun enterpriseAdvance(
        id: String,
        action: String,
        signatureData: String? = null,
        note: String? = null,
        approvalRef: String? = null,
    ): Result<EnterpriseAdvanceResponse> = mapErrors {
        api.enterpriseAdvance(
            id,
            EnterpriseAdvanceRequest(
                action,
                approvalRef,
                signatureData,
                note,
            ),
        )
    }

    suspend fun evidence(id: String): Result<AgreementEvidenceResponse> = mapErrors {
        api.getAgreementEvidence(id)
    }

    // The PDF download runs on the IO dispatcher.
    suspend fun evidencePdf(id: String): Result<ByteArray> = mapErrors {
        withContext(Dispatchers.IO) {
            api.getEvidencePdf(id)
        }
    }
}
