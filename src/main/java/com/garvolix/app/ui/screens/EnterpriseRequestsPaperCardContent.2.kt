package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * Draws the title, the fields for state.appType and the per-type hint, sending every edit through
 * viewModel.set as a copy of the state.
 */
@Composable
internal fun EnterpriseRequestsPaperCardContent(
    palette: GarvoLixPalette,
    state: EnterpriseRequestsState,
    viewModel: EnterpriseRequestsViewModel,
    contentColumnScope: ColumnScope,
) {
    // Running inside the caller's ColumnScope places this Column as a child of the caller's
    // column; the function returns Unit.
    return contentColumnScope.run {
        Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("2) 结构化申请单（${typeLabel(state.appType)}）", fontWeight = FontWeight.Bold)
                    Text(
                        "所有核心必填字段均需本人按原话真实填写与确认；附件：未上传/未核验（P1）",
                        color = palette.inkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Any keystroke sets titleEdited, even one that restores the prefilled text,
                    // so editing counts as confirmation.
                    OutlinedTextField(
                        value = state.title,
                        onValueChange = { v -> viewModel.set { copy(title = v, titleEdited = true) } },
                        modifier = Modifier.fillMaxWidth().testTag("a4-title"),
                        label = { Text("标题（系统预填，可改）") },
                    )
                    // The label and its red or green color follow titleEdited alone, not the
                    // title's content.
                    Text(
                        if (state.titleEdited) "标题来源：你已编辑/确认" else "标题来源：系统默认，未确认不能提交",
                        color = if (state.titleEdited) palette.pineGreen else palette.sealRed,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    // Only "leave", "reimbursement" and "purchase_payment" are matched by name;
                    // "seal" and any other appType value get the seal fields.
                    when (state.appType) {
                        "leave" -> {
                            // Every field stores the raw typed string; the "digits" and
                            // date-format rules live only in the labels, and placeholders are
                            // hints that never become values.
                            OutlinedTextField(
                                value = state.days, onValueChange = { v -> viewModel.set { copy(days = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-days"),
                                label = { Text("请假天数（天，数字）") }, placeholder = { Text("2") },
                            )
                            OutlinedTextField(
                                value = state.startDate, onValueChange = { v -> viewModel.set { copy(startDate = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-start"),
                                label = { Text("开始日期（YYYY-MM-DD）") }, placeholder = { Text("2026-07-01") },
                            )
                            OutlinedTextField(
                                value = state.endDate, onValueChange = { v -> viewModel.set { copy(endDate = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-end"),
                                label = { Text("结束日期（YYYY-MM-DD）") }, placeholder = { Text("2026-07-02") },
                            )
                        }
                        "reimbursement" -> {
                            // amountYuan is shared with the purchase_payment branch under the same
                            // "a4-amount" tag, so a typed amount carries over when appType
                            // switches between the two.
                            OutlinedTextField(
                                value = state.amountYuan, onValueChange = { v -> viewModel.set { copy(amountYuan = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-amount"),
                                label = { Text("报销金额（元）") }, placeholder = { Text("968") },
                            )
                            OutlinedTextField(
                                value = state.detail, onValueChange = { v -> viewModel.set { copy(detail = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-detail"),
                                label = { Text("费用事由明细") }, placeholder = { Text("demo-4-20 示例系统 功能测试") },
                            )
                        }
                        "purchase_payment" -> {
                            OutlinedTextField(
                                value = state.amountYuan, onValueChange = { v -> viewModel.set { copy(amountYuan = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-amount"),
                                label = { Text("付款金额（元）") }, placeholder = { Text("968.00") },
                            )
                            OutlinedTextField(
                                value = state.poNumber, onValueChange = { v -> viewModel.set { copy(poNumber = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-po"),
                                label = { Text("采购订单号") }, placeholder = { Text("PO-demo-20260707") },
                            )
                            OutlinedTextField(
                                value = state.termDays, onValueChange = { v -> viewModel.set { copy(termDays = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-term"),
                                label = { Text("账期（天，数字）") }, placeholder = { Text("30") },
                            )
                        }
                        else -> { // seal
                            // The testTag strings are node lookup keys for Compose UI tests;
                            // renaming one changes what those tests find.
                            OutlinedTextField(
                                value = state.docCount, onValueChange = { v -> viewModel.set { copy(docCount = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-doc-count"),
                                label = { Text("文档数量（份，数字）") }, placeholder = { Text("2") },
                            )
                            OutlinedTextField(
                                value = state.fileType, onValueChange = { v -> viewModel.set { copy(fileType = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-file-type"),
                                label = { Text("文件类型") }, placeholder = { Text("合同文件") },
                            )
                            OutlinedTextField(
                                value = state.sealType, onValueChange = { v -> viewModel.set { copy(sealType = v) } },
                                modifier = Modifier.fillMaxWidth().testTag("a4-seal-type"),
                                label = { Text("印章类型") }, placeholder = { Text("公章") },
                            )
                        }
                    }

                    // With no formError the panel is omitted; when set, it shows above the
                    // per-type hint.
                    state.formError?.let { HintPanel(it, isError = true) }
                    // This hint switch differs from the field switch above: "seal" is matched by
                    // name here, and "leave" and any unlisted type share the else text.
                    Text(
                        when (state.appType) {
                            "reimbursement" -> "审批≠付款；不写已付款/已报销款。"
                            "purchase_payment" -> "审批≠付款；不写已付款。"
                            "seal" -> "审批≠实际用印/合同签署/生效；本批不实际用印。"
                            else -> "审批≠考勤结论/合同。"
                        },
                        color = palette.inkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
    }
}
