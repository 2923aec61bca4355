/*
 * Binds a referrer code only after explicit consent, sending the trimmed code.
 */
package com.garvolix.app.data

/** 绑定推荐人（明示同意后调用）。 */
suspend fun CommercialRepository.bindPromoter(consent: Boolean, code: String): PromoterReferrerResponse {
    if (!consent) throw AppException(-1, "请先勾选明示同意绑定推荐人")
    // Consent is sent as true because false was rejected above.
    return api.bindPromoter(PromoterBindRequest(code = code.trim(), consent = true))
}
