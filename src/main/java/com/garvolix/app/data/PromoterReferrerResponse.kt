/*
 * Decodes a referrer payload that may carry a nested view under either of two keys or only flat
 * top-level fields, with defaults so missing keys still decode. resolved() prefers referrer, then
 * attribution, then builds a view from the flat fields.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Referrer payload; tolerant of nested / flat backend shapes.
 */
@Serializable
data class PromoterReferrerResponse(
    val bound: Boolean = false,
    val referrer: PromoterReferrerView? = null,
    val attribution: PromoterReferrerView? = null,
    val promoterCode: String? = null,
    val code: String? = null,
    val inviteCode: String? = null,
    val maskedName: String? = null,
    val displayNameMasked: String? = null,
    val region: String? = null,
    val boundAt: String? = null,
    val notice: String? = null,
    val message: String? = null,
) {
    /** Nested view if present, otherwise one built from the flat fields, or null when nothing is bound. */
    fun resolved(): PromoterReferrerView? =
        referrer
            ?: attribution
            ?: if (bound || !promoterCode.isNullOrBlank() || !code.isNullOrBlank()) {
                // Flat strings become empty rather than null, while region and boundAt stay
                // nullable; for example, bound=false with code "X" still yields a view.
                PromoterReferrerView(
                    promoterCode = promoterCode.orEmpty(),
                    code = code.orEmpty(),
                    inviteCode = inviteCode.orEmpty(),
                    maskedName = maskedName.orEmpty(),
                    displayNameMasked = displayNameMasked.orEmpty(),
                    region = region,
                    boundAt = boundAt,
                )
            } else {
                // Reached when both nested views are null, bound is false and both codes are blank
                // or null, so an inviteCode or a name alone gives null.
                null
            }
}
