/*
 * Deserializes an exam payload that may name its pass score, key points and questions in either of
 * two ways, and resolves each pair to whichever field is populated.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoterExamResponse(
    val passScore: Int = 80,
    val passingScore: Int = 0,
    val totalQuestions: Int = 0,
    val totalPoints: Int = 100,
    val keyPoints: List<String> = emptyList(),
    val complianceSummary: List<String> = emptyList(),
    val questions: List<PromoterExamQuestionRaw> = emptyList(),
    val items: List<PromoterExamQuestionRaw> = emptyList(),
) {
    /**
     * passingScore wins only when positive, so with passingScore 0 and no passScore sent, the
     * result is the default 80.
     */
    fun resolvedPassScore(): Int = if (passingScore > 0) passingScore else passScore
    fun resolvedKeyPoints(): List<String> =
        if (keyPoints.isEmpty()) complianceSummary else keyPoints
    /**
     * questions takes precedence, and items is used only when questions is empty.
     */
    fun resolvedQuestions(): List<PromoterExamQuestionRaw> =
        if (questions.isEmpty()) items else questions
}
