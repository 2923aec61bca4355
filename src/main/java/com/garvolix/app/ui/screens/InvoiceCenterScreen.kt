/*
 * Builds the invoice centre from one InvoiceCenterViewModel state flow; every control reads that
 * state and writes back through vm.set or a named view-model action. The page stacks an optional
 * edit-options card, the title form, an issue card where a title, a paid order and an invoice type
 * are picked, and one card per invoice drawn by InvoiceCardContent. Two remembered holders,
 * pendingDeleteTitle and pendingRedFlushInvoice, are handed to the child content and read after
 * the Scaffold to show confirmation dialogs, and each dialog clears its holder before it calls the
 * view model. redFlushReason is shared by the invoice card, which prefills it, and the red-flush
 * dialog, which edits and submits it.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.data.CommercialCopy
import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.InvoiceTitle
import com.garvolix.app.data.InvoiceView
import com.garvolix.app.ui.components.ErrorBox
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SubpageHeader
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * 发票抬头与数电票中心：抬头库（新建、编辑即新建、删除）、按已支付订单申请模拟数电票、红冲。
 */
@Composable
fun InvoiceCenterScreen(onBackClick: () -> Unit) {
    // The factory runs only when the current ViewModel store has no InvoiceCenterViewModel yet, so
    // Graph.commercialRepo is bound once and the same instance is reused across recompositions.
    val vm: InvoiceCenterViewModel = viewModel(
        factory = viewModelFactory {
            initializer { InvoiceCenterViewModel(Graph.commercialRepo) }
        }
    )
    // Kept as a State object, not only delegated, because InvoiceCenterFormContent and
    // InvoiceCardContent take it and read state.value themselves; s is the delegated snapshot used
    // in this function.
    val state = vm.state.collectAsStateWithLifecycle()
    val s by state
    val p = LocalGarvoLixPalette.current
    // Dialog targets: a non-null value opens the matching confirmation dialog.
    val pendingDeleteTitle = remember { mutableStateOf<InvoiceTitle?>(null) }
    // Holds the invoice whose red-flush dialog is open; InvoiceCardContent sets it, and the dialog
    // at the bottom of this function clears it.
    val pendingRedFlushInvoice = remember { mutableStateOf<InvoiceView?>(null) }
    // Starts empty and is not reset when the dialog closes; the card overwrites it with its
    // default reason each time the dialog is opened.
    val redFlushReason = remember { mutableStateOf("") }

    // Reloads on every resume, so orders paid on the payment page show up here.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }

    // The Scaffold insets are applied before verticalScroll and the 16dp padding after it, so the
    // insets stay fixed while the inner padding scrolls with the content.
    Scaffold(containerColor = p.bg) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(p.bg)
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SubpageHeader("发票抬头与数电票中心", onBackClick)
            HintPanel(CommercialCopy.INVOICE_TOP_NOTE)
            // Only adds a warning panel; the cards below still render and stay enabled in this
            // function when the service is disabled.
            if (s.serviceState == CommercialRules.CommercialServiceState.DISABLED) {
                HintPanel(CommercialCopy.INVOICE_UNAVAILABLE_HINT, true, Modifier.testTag("invoice-service-disabled"))
            }
            s.message?.let { HintPanel(it) }
            // Retry reloads the whole screen through vm.load, not just the action that failed.
            s.error?.let { ErrorBox(it, { vm.load() }) }
            // The spinner is shown above the cards, which keep rendering with whatever data the
            // state already holds.
            if (s.loading) {
                Row(Modifier.fillMaxWidth().padding(20.dp), horizontalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(color = p.sealRed)
                }
            }

            // Editing saves a new title; the old one is deleted afterwards only when this is ticked.
            if (s.editingTitleId != null) {
                PaperCard(Modifier.testTag("invoice-title-edit-options")) {
                    s.editingMaskedHint?.let { Text(it, color = p.inkSoft, style = MaterialTheme.typography.bodySmall) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox writes straight into the state with vm.set; the value
                        // matters only when the edited title is saved.
                        Checkbox(
                            checked = s.deleteOldAfterSave,
                            onCheckedChange = { v -> vm.set { it.copy(deleteOldAfterSave = v) } },
                            modifier = Modifier.testTag("invoice-title-delete-old"),
                        )
                        Text("保存后删除原抬头", color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // The form content receives pendingDeleteTitle, so its delete action can open the
            // confirmation dialog further down instead of deleting at once.
            PaperCard(Modifier.testTag("invoice-title-card")) {
                InvoiceCenterFormContent(p, vm, state, pendingDeleteTitle).Content()
            }

            PaperCard(Modifier.testTag("invoice-issue-card")) {
                Text("申请开具数电票", color = p.ink, style = MaterialTheme.typography.titleMedium)
                Text("开票抬头", color = p.inkMuted, style = MaterialTheme.typography.labelMedium)
                // Title selection goes through selectTitleForInvoice, while order and type
                // selection below set their fields directly with vm.set and also clear error.
                s.titles.forEach { t ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = t.id == s.selectedTitleId,
                            onClick = { vm.selectTitleForInvoice(t) },
                            modifier = Modifier.testTag("invoice-select-title-${t.id}"),
                        )
                        // Any resolved type other than "personal" is labelled as an enterprise
                        // title.
                        Text(
                            (if (t.resolvedType() == "personal") "个人" else "企业") + " · " + t.name,
                            color = p.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text("已支付订单", color = p.inkMuted, style = MaterialTheme.typography.labelMedium)
                // The same paid-order rule the view model uses when it picks a default.
                val paidOrders = s.orders.filter { it.status.equals("paid", ignoreCase = true) && it.amountCents > 0 }
                if (paidOrders.isEmpty()) {
                    Text("暂无可开票的已支付服务费订单", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
                }
                // For example, an order with status "PAID" and 5000 cents is listed, while a
                // "paid" order with 0 cents or a "pending" order is dropped; the label falls back
                // to the order id when orderNo is blank.
                paidOrders.forEach { o ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Clearing error on a new choice drops the message left by an earlier
                        // attempt.
                        RadioButton(
                            selected = o.id == s.selectedOrderId,
                            onClick = { vm.set { it.copy(selectedOrderId = o.id, error = null) } },
                            modifier = Modifier.testTag("invoice-select-order-${o.id}"),
                        )
                        Text(
                            "订单 ${o.orderNo.ifBlank { o.id }}（${CommercialRules.formatCentsYuan(o.amountCents)}）",
                            color = p.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text("发票类型", color = p.inkMuted, style = MaterialTheme.typography.labelMedium)
                // The special type's label restricts it to enterprise titles, but this list offers
                // both types whatever title is selected.
                listOf("electronic_normal" to "电子普通发票", "electronic_special" to "增值税专用发票（仅企业抬头）").forEach { (key, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = s.selectedInvoiceType == key,
                            onClick = { vm.set { it.copy(selectedInvoiceType = key, error = null) } },
                            modifier = Modifier.testTag("invoice-type-$key"),
                        )
                        Text(label, color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Disabled while busy, so a second tap cannot start another issue request while
                // one is running.
                PrimarySealButton(
                    if (s.busy) "提交中…" else "申请开具数电票",
                    { vm.issueInvoice() },
                    Modifier.testTag("invoice-issue"),
                    enabled = !s.busy,
                )
            }

            Text("数电票（${s.invoices.size}）", color = p.ink, style = MaterialTheme.typography.titleSmall)
            if (s.invoices.isEmpty()) {
                Text("暂无数电票", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
            }
            // The tax breakdown is recomputed from resolvedTotalCents and taxRate on each
            // recomposition and passed to the card, which only formats it.
            s.invoices.forEach { inv ->
                val calc = CommercialRules.calculateInvoiceTaxBreakdown(inv.resolvedTotalCents(), inv.taxRate)
                PaperCard(Modifier.testTag("invoice-item-${inv.id}")) {
                    // A new InvoiceCardContent is built on each recomposition and invoked with
                    // this ColumnScope; the status is lowercased here so the card's "issued"
                    // checks ignore case.
                    InvoiceCardContent(
                        inv, p, calc, inv.status.lowercase(), state, redFlushReason, pendingRedFlushInvoice,
                    )(this)
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // The dialog shows while the holder is non-null; dismiss and cancel just clear it, and confirm
    // clears it before deleteTitle, so the dialog closes immediately whatever the result.
    pendingDeleteTitle.value?.let { title ->
        AlertDialog(
            onDismissRequest = { pendingDeleteTitle.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDeleteTitle.value = null
                        vm.deleteTitle(title.id)
                    },
                    modifier = Modifier.testTag("invoice-title-delete-confirm"),
                ) { Text("确认删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteTitle.value = null }) { Text("取消") } },
            title = { Text("删除发票抬头") },
            text = { Text("确认删除「${title.name}」？已有开票记录的抬头不可删除。") },
        )
    }

    // The reason is read from redFlushReason at the moment of confirmation, so the text last typed
    // in the field is what gets submitted, even if it was cleared to empty.
    pendingRedFlushInvoice.value?.let { inv ->
        AlertDialog(
            onDismissRequest = { pendingRedFlushInvoice.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingRedFlushInvoice.value = null
                        vm.redFlushInvoice(inv.id, redFlushReason.value)
                    },
                    modifier = Modifier.testTag("invoice-red-flush-confirm"),
                ) { Text("提交红冲申请") }
            },
            dismissButton = { TextButton(onClick = { pendingRedFlushInvoice.value = null }) { Text("取消") } },
            title = { Text("申请红冲") },
            text = {
                OutlinedTextField(
                    value = redFlushReason.value,
                    onValueChange = { redFlushReason.value = it },
                    label = { Text("红冲原因") },
                    modifier = Modifier.fillMaxWidth().testTag("invoice-red-flush-reason"),
                )
            },
        )
    }
}
