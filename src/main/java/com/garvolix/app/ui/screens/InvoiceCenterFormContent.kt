/*
 * Renders the invoice-title editor column from one InvoiceCenterUiState snapshot read through
 * state, and sends user actions to vm. Field edits go through vm.set with a copy of the current
 * state, and text edits also clear that field's error so a message disappears as the user types.
 * Save, cancel, edit and select call named view-model methods, while delete only writes the tapped
 * title into pendingDeleteTitle. Company-only fields appear by formType, and the saved-title list
 * reads its display values from the private InvoiceTitle extension properties at the end.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.InvoiceTitle
import com.garvolix.app.ui.theme.GarvoLixPalette

/**
 * 发票抬头表单主列内容：编辑提示卡 + 抬头类型选择 + 表单字段 + 已保存抬头列表。
 */
internal class InvoiceCenterFormContent (
    private val palette: GarvoLixPalette,
    private val vm: InvoiceCenterViewModel,
    private val state: State<InvoiceCenterUiState>,
    private val pendingDeleteTitle: MutableState<InvoiceTitle?>
) {
  /**
   * Reads state.value at each use, so Compose tracks the State and recomposes whenever the view
   * model publishes a new snapshot. The items are emitted as siblings with no wrapping layout, so
   * their placement depends on the caller's container.
   */
  @Composable
  public fun Content(): Unit {
        androidx.compose.material3.Text(
            text = "发票抬头库（新建与管理）",
            color = palette.ink,
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium
        )
        // 编辑态：提示卡 + 取消按钮
        if (state.value.editingTitleId != null) {
            // Shown only while editingTitleId is non-null, which is the same flag that switches
            // the save button label to "按脱敏信息新建抬头".
            com.garvolix.app.ui.components.PaperCard(
                modifier = Modifier.testTag("invoice-title-edit-hint"),
                highlighted = true
            ) {
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    androidx.compose.material3.Text(
                        text = "✎ 正在编辑已保存抬头",
                        color = palette.pineGreen,
                        style = androidx.compose.material3.MaterialTheme.typography.titleSmall
                    )
                    androidx.compose.material3.Text(
                        text = "脱敏字段（名称 / 税号 / 邮箱）不能直接改，请清空后点「按脱敏信息新建抬头」开新壳；也可以现在点取消放弃本次编辑。",
                        color = palette.inkMuted,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                    )
                    // Delegates to cancelEditTitle; this content changes nothing itself, and the
                    // hint card disappears only once the view model clears editingTitleId.
                    androidx.compose.material3.TextButton(
                        onClick = { vm.cancelEditTitle() },
                        modifier = Modifier.testTag("invoice-title-edit-cancel")
                    ) {
                        androidx.compose.material3.Text(
                            text = "✗ 取消编辑（视为新建）",
                            color = palette.inkSoft
                        )
                    }
                }
            }
        }
        // 抬头类型选择
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Switching to company changes formType only, so a name, email or other field typed
            // earlier stays in state.
            StampChip(
                label = "企业抬头（专票/普票）",
                selected = state.value.formType == "company",
                selectedColor = palette.pineGreen,
                onClick = { vm.set { s -> s.copy(formType = "company") } },
                modifier = Modifier.testTag("invoice-title-type-company")
            )
            // Switching to personal also blanks formTaxNo, so a number typed under company is not
            // kept while the tax field is hidden; switching back shows an empty field. Address,
            // phone and bank fields are not cleared here.
            StampChip(
                label = "个人抬头（普票）",
                selected = state.value.formType == "personal",
                selectedColor = palette.accentRed,
                onClick = { vm.set { s -> s.copy(formType = "personal", formTaxNo = "") } },
                modifier = Modifier.testTag("invoice-title-type-personal")
            )
        }
        // 合规提示：不同 titleType 必填字段不同。
        if (state.value.formType == "personal") {
            androidx.compose.material3.Text(
                text = "个人抬头仅需填写姓名与交付邮箱，绝不采集身份证号。",
                color = palette.pineGreen,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )
        } else {
            // This branch takes every formType except "personal", while the fields below test for
            // "company" exactly.
            androidx.compose.material3.Text(
                text = "企业普票：名称 + 15/18/20 位税号 + 邮箱必填；地址/电话/开户行/账号仅专票（M2）必填。",
                color = palette.inkMuted,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )
        }
        // Each onValueChange is wrapped in remember(vm), so the same lambda instance survives
        // recompositions for a given vm. The lambda reads no captured state; it gets the current
        // snapshot as s inside vm.set, so caching it cannot leave it with stale values.
        androidx.compose.material3.OutlinedTextField(
            value = state.value.formName,
            onValueChange = remember(vm) { { v: String -> vm.set { s -> s.copy(formName = v, nameError = null) } } },
            label = { androidx.compose.material3.Text(if (state.value.formType == "personal") "抬头名称（姓名）*" else "抬头名称（公司全名）*") },
            supportingText = run {
                // supportingText takes a nullable composable: a null error leaves the slot empty
                // and isError false, while a message such as a format error is shown in red under
                // the field.
                val e = state.value.nameError
                if (e == null) null else { { androidx.compose.material3.Text(e) } }
            },
            isError = state.value.nameError != null,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("invoice-title-name")
        )
        if (state.value.formType == "company") {
            // The tax number field exists only for company titles; together with the blanking at
            // the personal chip, formTaxNo is empty whenever personal is chosen from the chip.
            androidx.compose.material3.OutlinedTextField(
                value = state.value.formTaxNo,
                onValueChange = remember(vm) { { v: String -> vm.set { s -> s.copy(formTaxNo = v, taxNoError = null) } } },
                label = { androidx.compose.material3.Text("纳税人识别号 15/18/20 位（企业抬头必填，需在国家税务总局系统查）*") },
                supportingText = run {
                    val e = state.value.taxNoError
                    if (e == null) null else { { androidx.compose.material3.Text(e) } }
                },
                isError = state.value.taxNoError != null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("invoice-title-taxno")
            )
        }
        // Email is shown for both title types, and its error clears on every keystroke just like
        // the name and tax fields.
        androidx.compose.material3.OutlinedTextField(
            value = state.value.formEmail,
            onValueChange = remember(vm) { { v: String -> vm.set { s -> s.copy(formEmail = v, emailError = null) } } },
            label = { androidx.compose.material3.Text("交付邮箱 * (发票直接邮件回传)") },
            supportingText = run {
                val e = state.value.emailError
                if (e == null) null else { { androidx.compose.material3.Text(e) } }
            },
            isError = state.value.emailError != null,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("invoice-title-email")
        )
        if (state.value.formType == "company") {
            // These four company fields have no error state, so their onValueChange only copies
            // the new text into state.
            androidx.compose.material3.OutlinedTextField(
                value = state.value.formAddress,
                onValueChange = remember(vm) { { v: String -> vm.set { s -> s.copy(formAddress = v) } } },
                label = { androidx.compose.material3.Text("注册地址（仅专票（M2）必填，登记时备好）") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            androidx.compose.material3.OutlinedTextField(
                value = state.value.formPhone,
                onValueChange = remember(vm) { { v: String -> vm.set { s -> s.copy(formPhone = v) } } },
                label = { androidx.compose.material3.Text("注册电话（仅专票（M2）必填，登记时备好）") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            androidx.compose.material3.OutlinedTextField(
                value = state.value.formBankName,
                onValueChange = remember(vm) { { v: String -> vm.set { s -> s.copy(formBankName = v) } } },
                label = { androidx.compose.material3.Text("开户银行（仅专票（M2）必填，登记时备好）") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            androidx.compose.material3.OutlinedTextField(
                value = state.value.formBankAccount,
                onValueChange = remember(vm) { { v: String -> vm.set { s -> s.copy(formBankAccount = v) } } },
                label = { androidx.compose.material3.Text("银行账号（仅专票（M2）必填，登记时备好）") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            androidx.compose.material3.Text(
                text = "设为默认抬头",
                color = palette.inkSoft,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
            )
            // The switch writes formIsDefault straight into state; nothing here unsets the flag on
            // other saved titles.
            androidx.compose.material3.Switch(
                checked = state.value.formIsDefault,
                onCheckedChange = remember(vm) { { v: Boolean -> vm.set { s -> s.copy(formIsDefault = v) } } }
            )
        }
        // The label checks busy first, then the edit flag: busy with an edit open shows "保存中…".
        // Disabling while busy keeps a second tap from starting another save before the first
        // finishes.
        com.garvolix.app.ui.components.PrimarySealButton(
            text = if (state.value.busy) "保存中…" else if (state.value.editingTitleId != null) "按脱敏信息新建抬头" else "保存发票抬头",
            onClick = remember(vm) { vm::saveTitle },
            modifier = Modifier.testTag("invoice-title-save"),
            enabled = !state.value.busy
        )
        androidx.compose.material3.HorizontalDivider()
        // The count comes from the same titles list rendered below, so the header and cards always
        // agree.
        androidx.compose.material3.Text(
            text = "已保存抬头（${state.value.titles.size}）",
            color = palette.ink,
            style = androidx.compose.material3.MaterialTheme.typography.titleSmall
        )
        if (state.value.titles.isEmpty()) {
            androidx.compose.material3.Text(
                text = "暂无已保存抬头，请先在上方添加个人或企业抬头。",
                color = palette.inkMuted,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )
        } else {
            state.value.titles.forEach { t ->
                val tt = t.resolvedType()
                // The default title's card is drawn highlighted, and it also gets the 默认 stamp
                // below.
                com.garvolix.app.ui.components.PaperCard(highlighted = t.isDefault) { androidx.compose.foundation.layout.Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        androidx.compose.material3.Text(
                            text = (if (tt == "personal") "个人" else "企业") + " · " + t.maskedName,
                            color = palette.ink,
                            style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
                            modifier = Modifier.weight(1f)
                        )
                        if (t.isDefault) {
                            StampChip(
                                label = "默认",
                                selected = true,
                                selectedColor = palette.pineGreen
                            )
                        }
                    }
                    // maskedTaxNo is null for a missing or blank number, so personal titles and
                    // titles with no tax number skip this line.
                    if (!t.maskedTaxNo.isNullOrBlank()) {
                        androidx.compose.material3.Text(
                            text = "税号 " + t.maskedTaxNo,
                            color = palette.inkMuted,
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                        )
                    }
                    // The line shows when either value is non-blank, and a null partner becomes
                    // "—"; for example address "A" with phone null prints "地址 A  ·  电话 —". Only
                    // null is replaced, so a blank string prints as empty.
                    if (!t.maskedAddress.isNullOrBlank() || !t.maskedPhone.isNullOrBlank()) {
                        androidx.compose.material3.Text(
                            text = "地址 " + (t.maskedAddress ?: "—") + "  ·  电话 " + (t.maskedPhone ?: "—"),
                            color = palette.inkMuted,
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                        )
                    }
                    if (!t.maskedBankName.isNullOrBlank() || !t.maskedBankAccount.isNullOrBlank()) {
                        // 账号只展示末 4 位
                        val acctPreview = (t.maskedBankAccount?.takeLast(4)?.let { "··$it" } ?: "—")
                        androidx.compose.material3.Text(
                            text = "银行 " + (t.maskedBankName ?: "—") + " · 账号 " + acctPreview,
                            color = palette.inkMuted,
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                        )
                    }
                    androidx.compose.foundation.layout.Row {
                        // Starts editing the tapped title; the view model fills the form and sets
                        // editingTitleId, which brings up the hint card above.
                        androidx.compose.material3.TextButton(
                            onClick = { vm.beginEditTitle(t) },
                            modifier = Modifier.testTag("invoice-title-edit-${t.id}")
                        ) { androidx.compose.material3.Text("编辑") }
                        // Only non-default titles offer "set as default", so the current default
                        // never gets a redundant button. No endpoint updates a saved title, so it
                        // makes this title the one selected for the next invoice.
                        if (!t.isDefault) {
                            androidx.compose.material3.TextButton(
                                onClick = { vm.selectTitleForInvoice(t) },
                                modifier = Modifier.testTag("invoice-title-default-${t.id}")
                            ) { androidx.compose.material3.Text("设为默认") }
                        }
                        // Only records the tapped title in shared state; this click deletes
                        // nothing, and whoever observes pendingDeleteTitle acts on it.
                        androidx.compose.material3.TextButton(
                            onClick = { pendingDeleteTitle.value = t },
                            modifier = Modifier.testTag("invoice-title-delete-${t.id}")
                        ) { androidx.compose.material3.Text("删除") }
                    }
                }}
            }
        }
  }
}

/** 抬头类型与「默认」印章：选中时以 selectedColor 着色。 */
@Composable
private fun StampChip(
    label: String,
    selected: Boolean,
    selectedColor: Color,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Selected chips use selectedColor at 15% alpha for the fill and at full strength for the
    // label. The default no-op onClick is what the 默认 stamp in the list relies on, since it passes
    // no handler.
    androidx.compose.material3.FilterChip(
        selected = selected,
        onClick = onClick,
        label = { androidx.compose.material3.Text(label) },
        modifier = modifier,
        colors = androidx.compose.material3.FilterChipDefaults.filterChipColors(
            selectedContainerColor = selectedColor.copy(alpha = 0.15f),
            selectedLabelColor = selectedColor,
        ),
    )
}

// 已保存抬头列表的脱敏展示值：税号按 CommercialRules.maskTaxNo 脱敏，账号在列表中只取末 4 位。
private val InvoiceTitle.maskedName: String get() = name
/**
 * Blank numbers become null before masking, so CommercialRules.maskTaxNo is only ever called with
 * non-blank text.
 */
private val InvoiceTitle.maskedTaxNo: String? get() = resolvedTaxNo()?.takeIf { it.isNotBlank() }?.let { CommercialRules.maskTaxNo(it) }
private val InvoiceTitle.maskedAddress: String? get() = address
/**
 * A non-null phoneNum is used first, and phone is read only when phoneNum is null.
 */
private val InvoiceTitle.maskedPhone: String? get() = phoneNum ?: phone
/**
 * The bank name and the account below come from the resolve helpers rather than from a single raw
 * field, and the list code treats a null result as missing.
 */
private val InvoiceTitle.maskedBankName: String? get() = resolvedBankName()
private val InvoiceTitle.maskedBankAccount: String? get() = resolvedBankAccount()
