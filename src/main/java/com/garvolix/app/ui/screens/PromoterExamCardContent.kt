/*
 * Renders the promoter center's compliance exam section inside a column: a title, the pass-score
 * rule, a highlighted card of key points, the previous result if one exists, and then a spinner, a
 * reload button, or the question list with a submit button. Every value is read from the shared
 * State<PromoterCenterUiState>. User actions go back to PromoterCenterViewModel through loadExam,
 * selectExamAnswer and submitExam. Radio selection and the submit button both read examAnswers, so
 * choosing an answer updates the selection and the submit counter together.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.PromoterExamQuestionItem

import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette

// Compliance training and online exam card content of the promoter center.
@Composable
internal fun ColumnScope.PromoterExamCardContent(
    palette: GarvoLixPalette,
    viewModel: PromoterCenterViewModel,
    state: State<PromoterCenterUiState>,
) {

                            Text(
                                "合规培训与在线考试",
                                style = MaterialTheme.typography.titleMedium,
                                color = palette.ink,
                            )
                            // The pass score comes from the current examPassScore. The text states
                            // that a wrong redline answer fails the exam whatever the score.
                            Text(
                                "及格线：${
                                    state.value.examPassScore
                                } 分；标有「红线题」的题目必须全部答对，任一红线题答错即不通过。",
                                style = MaterialTheme.typography.bodySmall,
                                color = palette.sealRedDark,
                            )
                            // The first let only reads examKeyPoints. The second falls back to the
                            // five built-in points when that list is empty, so the key-points card
                            // never renders without content.
                            val points = state.value.let { it.examKeyPoints }.let { if (it.isNotEmpty()) it else listOf(
                                "单级推广、零入门费，严禁发展下级或团队计酬。",
                                "免费档与确认类（¥0）零现金计酬，不换积分。",
                                "严禁承诺必赢、保证法院采信或任何收入保证。",
                                "严禁索要用户验证码、代操作或私下收取协议款。",
                                "推广物料必须标注“广告”标识、推广员编号及风险提示。",
                            ) }
                            PaperCard(highlighted = true) {
                                KeyPointsContent(
                                    palette = palette,
                                    points = points,
                                )
                            }

                            // Copied to a local because state.value is a property getter, and a
                            // smart cast to non-null would not hold across repeated reads.
                            val existingResult = state.value.examResult
                            if (existingResult != null) {
                                // Passed takes priority, then redline failure, then a plain score
                                // shortfall; the panel is severe for both failing cases. The
                                // required score comes from the result's resolvedPassScore(), not
                                // from the current examPassScore.
                                HintPanel(
                                    message = "上次交卷得分：${existingResult.score} 分（要求 ${existingResult.resolvedPassScore()} 分）· " +
                                        if (existingResult.passed) "已通过"
                                        else if (existingResult.isRedlineFailed) "存在红线题答错，未通过，请重新核对合规要点后再试"
                                        else "分数未达标，请重试",
                                    severe = !existingResult.passed,
                                )
                            }

                            // Loading is checked first, so the spinner replaces the questions even
                            // when some are already present. An empty list outside loading offers
                            // a manual reload instead.
                            if (state.value.examLoading) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(16.dp),
                                    horizontalArrangement = Arrangement.Center,
                                ) { CircularProgressIndicator(color = palette.sealRed) }
                            } else if (state.value.examQuestions.isEmpty()) {
                                SecondaryPaperButton(
                                    text = "重新加载考题",
                                    onClick = { viewModel.loadExam() },
                                )
                            } else {
                                // Redline questions get a highlighted card, and qIndex drives the
                                // visible numbering.
                                state.value.examQuestions.forEachIndexed { qIndex, question ->
                                    PaperCard(highlighted = question.isRedline) {
                                        ExamQuestionContent(
                                            question = question,
                                            palette = palette,
                                            qIndex = qIndex,
                                            state = state,
                                            viewModel = viewModel,
                                        )
                                    }
                                }

                                // Read once, so the label and the enabled flag come from the same
                                // snapshot.
                                val examState = state.value
                                // Enabled only when not busy and when the number of entries in
                                // examAnswers equals the number of questions. For example, 3
                                // answers to 5 questions shows "3/5" and stays disabled. While
                                // busy, the label switches to the grading text.
                                PrimarySealButton(
                                    text = if (examState.busy) "判分中…" else "提交答卷（${examState.examAnswers.size}/${examState.examQuestions.size}）",
                                    onClick = { viewModel.submitExam() },
                                    enabled = !examState.busy && examState.examAnswers.size == examState.examQuestions.size,
                                    modifier = Modifier.testTag("promoter-exam-submit"),
                                )
                            }
}

/**
 * Lists the key points under a small heading, one bodySmall line each.
 */
@Composable
private fun KeyPointsContent(palette: GarvoLixPalette, points: List<String>) {
    Text("合规要点", style = MaterialTheme.typography.titleSmall, color = palette.ink)
    // Each point gets a middle-dot bullet prefix, in the softer ink color.
    points.forEach { Text("· $it", style = MaterialTheme.typography.bodySmall, color = palette.inkSoft) }
}

/** One exam question; picking an option records it as this question's answer. */
@Composable
private fun ExamQuestionContent(
    question: PromoterExamQuestionItem,
    palette: GarvoLixPalette,
    qIndex: Int,
    state: State<PromoterCenterUiState>,
    viewModel: PromoterCenterViewModel,
) {
    // Numbering is qIndex + 1, so the first question reads "1.". Redline questions get the redline
    // suffix and the dark seal-red color.
    Text(
        "${qIndex + 1}. ${question.stem}" + if (question.isRedline) "（红线题）" else "",
        style = MaterialTheme.typography.bodyMedium,
        color = if (question.isRedline) palette.sealRedDark else palette.ink,
    )
    question.options.forEach { option ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Selected when the stored answer for this question id equals the option key. The map
            // holds one value per id, so at most one option per question shows as selected. The
            // test tag combines question id and option key to stay unique per option.
            RadioButton(
                selected = state.value.examAnswers[question.id] == option.key,
                onClick = { viewModel.selectExamAnswer(question.id, option.key) },
                modifier = Modifier.testTag("promoter-exam-${question.id}-${option.key}"),
            )
            Text("${option.key}. ${option.text}", style = MaterialTheme.typography.bodySmall, color = palette.inkSoft)
        }
    }
}
