package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * 纸面化槽位：字段表单（标题/收件方 + closed-set 字段区 +
 * 备注）。标题来源标注：编辑→你已确认/未编辑→
 * 系统默认（未确认不可发送）。
 */
class PaperCardContent(
    private val palette: GarvoLixPalette,
    private val model: EnterpriseNoticesViewModel,
    private val state: State<EnterpriseNoticesState>,
) {
    /**
     * Renders the notice form from state.value. Every edit goes through model.set with a copy, so
     * this class holds no state of its own.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "2) 结构化通知单（${noticeTypeLabel(state.value.noticeType)}）",
                fontWeight = FontWeight.Bold,
            )
            Text(
                "来源：上一步本人确认的原话；附件：未上传/未核验（P1）",
                style = MaterialTheme.typography.bodySmall,
                color = palette.inkMuted,
            )
            // Any keystroke sets titleEdited to true, even one that empties the title or types
            // back the default text. Nothing here ever sets it back to false.
            OutlinedTextField(
                value = state.value.title,
                onValueChange = { v ->
                    model.set { copy(titleEdited = true, title = v) }
                },
                modifier = Modifier.fillMaxWidth().testTag("a6-title"),
                label = { Text("通知标题（需你确认/编辑，不接受系统默认）") },
            )
            // Shows titleEdited only. The text and the green or red colour change together from
            // the same flag.
            Text(
                if (state.value.titleEdited) "标题来源：你已编辑/确认"
                else "标题来源：系统默认，未确认不能发送",
                style = MaterialTheme.typography.bodySmall,
                color = if (state.value.titleEdited) palette.pineGreen
                else palette.sealRed,
            )
            // Stored exactly as typed. Nothing here checks the phone number against the employee
            // list.
            OutlinedTextField(
                value = state.value.recipientPhone,
                onValueChange = { v ->
                    model.set { copy(recipientPhone = v) }
                },
                modifier = Modifier.fillMaxWidth()
                    .testTag("a6-recipient-phone"),
                label = { Text("收件方手机号（须为本企业现有员工）") },
            )
            OutlinedTextField(
                value = state.value.recipientName,
                onValueChange = { v ->
                    model.set { copy(recipientName = v) }
                },
                modifier = Modifier.fillMaxWidth()
                    .testTag("a6-recipient-name"),
                label = { Text("收件方姓名（与通讯录一致）") },
            )
            // 结构化字段区：按通知类型显示对应字段；
            // 收件方是上面独立的 a6-recipient-*，不在此表
            when (state.value.noticeType) {
                "price_change" -> {
                    // f1 to f4 are shared slots whose meaning depends on noticeType. Here f1 is
                    // the old price, f2 the new price and f3 the effective date. Changing the type
                    // never clears them, so values carry over under the new labels.
                    OutlinedTextField(
                        value = state.value.f1,
                        onValueChange = { v ->
                            model.set { copy(f1 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-old-price"),
                        label = { Text("原价格") },
                    )
                    OutlinedTextField(
                        value = state.value.f2,
                        onValueChange = { v ->
                            model.set { copy(f2 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-new-price"),
                        label = { Text("新价格") },
                    )
                    OutlinedTextField(
                        value = state.value.f3,
                        onValueChange = { v ->
                            model.set { copy(f3 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-effective"),
                        label = { Text("生效日期") },
                    )
                }
                "settlement" -> {
                    // For settlement, f1 is the amount and f2 the term. f3 and f4 keep whatever
                    // they held before, but no field here shows them.
                    OutlinedTextField(
                        value = state.value.f1,
                        onValueChange = { v ->
                            model.set { copy(f1 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-amount"),
                        label = { Text("结算金额") },
                    )
                    OutlinedTextField(
                        value = state.value.f2,
                        onValueChange = { v ->
                            model.set { copy(f2 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-term"),
                        label = { Text("结算账期/条款") },
                    )
                }
                "offer" -> {
                    // offer is the only type that shows f4, which holds the probation period.
                    OutlinedTextField(
                        value = state.value.f1,
                        onValueChange = { v ->
                            model.set { copy(f1 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-position"),
                        label = { Text("岗位") },
                    )
                    OutlinedTextField(
                        value = state.value.f2,
                        onValueChange = { v ->
                            model.set { copy(f2 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-onboard"),
                        label = { Text("入职日期") },
                    )
                    OutlinedTextField(
                        value = state.value.f3,
                        onValueChange = { v ->
                            model.set { copy(f3 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-salary"),
                        label = { Text("薪资") },
                    )
                    OutlinedTextField(
                        value = state.value.f4,
                        onValueChange = { v ->
                            model.set { copy(f4 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-probation"),
                        label = { Text("试用期") },
                    )
                }
                else -> {
                    // Any noticeType not matched above, including an empty one, shows the handover
                    // date in f1 and the address in f2.
                    OutlinedTextField(
                        value = state.value.f1,
                        onValueChange = { v ->
                            model.set { copy(f1 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-handover-date"),
                        label = { Text("交接日期") },
                    )
                    OutlinedTextField(
                        value = state.value.f2,
                        onValueChange = { v ->
                            model.set { copy(f2 = v) }
                        },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("a6-address"),
                        label = { Text("地址") },
                    )
                }
            }
            // The a6-* test tags on these fields are identifiers that UI tests can look up, so
            // renaming a tag breaks any test that uses it.
            OutlinedTextField(
                value = state.value.note,
                onValueChange = { v ->
                    model.set { copy(note = v) }
                },
                modifier = Modifier.fillMaxWidth().testTag("a6-note"),
                label = { Text("备注（自动附带，可删除；代笔已撤回）") },
            )
        }
    }
}
