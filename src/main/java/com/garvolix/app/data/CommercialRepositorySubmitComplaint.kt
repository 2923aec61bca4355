/*
 * Files a complaint against a promoter once the trimmed promoter code passes a length check.
 */
package com.garvolix.app.data

/** 举报推广员。 */
suspend fun CommercialRepository.submitComplaint(
    promoterCode: String?,
    category: String,
    reason: String,
): PromoterComplaintResponse {
    val code = promoterCode?.trim().orEmpty()
    // Null becomes empty, so null, or " ab " (length 2 after trimming), is rejected before any
    // request.
    if (code.length < 4) throw AppException(-1, "请填写被举报推广员编号或专属码（至少 4 位）")
    return api.submitPromoterComplaint(
        PromoterComplaintRequest(promoterCode = code, category = category, detail = reason.trim()),
    )
}
