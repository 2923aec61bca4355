package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Result of submitting a promoter exam.
 *
 * `passScore` / `passingScore` — the threshold may arrive in either field.
 * Both are read so we always show the right threshold.
 *
 * `redlineFailed` / `redlinePassed` / `failedRedlineIds` — promoter exams can
 * carry red-line questions; any of these flags marks a red-line knockout.
 */
@Serializable
data class PromoterExamSubmitResponse(
    val passed: Boolean = false,
    val score: Int = 0,
    val passScore: Int = 80,
    val passingScore: Int = 0,
    val redlinePassed: Boolean? = null,
    val redlineFailed: Boolean = false,
    val failedRedlineIds: List<String> = emptyList(),
    val message: String? = null,
    val status: String? = null,
    val promoter: PromoterProfileView? = null,
) {
    /** Effective pass-score for the UI: prefer passingScore when it's set, else passScore. */
    fun resolvedPassScore(): Int = if (passingScore > 0) passingScore else passScore

    /** True when the response indicates a red-line knockout (any one of the three flags). */
    val isRedlineFailed: Boolean
        get() = redlineFailed || redlinePassed == false || failedRedlineIds.isNotEmpty()
}
