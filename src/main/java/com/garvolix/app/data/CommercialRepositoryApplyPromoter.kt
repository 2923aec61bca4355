/*
 * Extension that submits a promoter application and returns the resolved profile, but only once
 * the agreement gate reports every agreement accepted.
 */
package com.garvolix.app.data

/** 申请成为推广员：须先逐份同意全部四份合规协议。 */
suspend fun CommercialRepository.applyPromoter(
    gate: PromoterAgreementGate,
    displayName: String,
    region: String?,
): PromoterProfileView {
    // Rejects incomplete consent before any network call; each individual flag is still sent in
    // the payload below.
    if (!gate.isAllAccepted) {
        throw AppException(-1, "请先逐份勾选同意全部 4 份合规协议")
    }
    val body = PromoterApplyRequest(
        displayName = displayName.trim(),
        region = region?.trim()?.takeIf { it.isNotBlank() },
        agreements = PromoterAgreementsPayload(
            serviceAgreement = gate.service,
            commissionRules = gate.commission,
            dataPrivacy = gate.privacy,
            adCompliance = gate.adCompliance,
        ),
    )
    return api.applyPromoter(body).resolved()
}
