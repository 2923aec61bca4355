/*
 * Holds four promoter agreement flags, all false by default.
 */
package com.garvolix.app.data

data class PromoterAgreementGate(
    val service: Boolean = false,
    val commission: Boolean = false,
    val privacy: Boolean = false,
    val adCompliance: Boolean = false
) {
    /**
     * True only when every flag is set.
     */
    val isAllAccepted: Boolean
        get() = service && commission && privacy && adCompliance

    /**
     * Lists the key of each set flag in a fixed order; if only privacy is set, the result is
     * [data_privacy].
     */
    fun acceptedKeys(): List<String> = buildList {
        if (service) add("service_agreement")
        if (commission) add("commission_rules")
        if (privacy) add("data_privacy")
        if (adCompliance) add("ad_compliance")
    }
}
