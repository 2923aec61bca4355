/*
 * Manages enterprise certification materials and appeals, backed by EnterpriseReviewViewModel,
 * which holds every value shown. The user picks a material kind and launches the system content
 * picker. The picker callback reads the file's name, MIME type and bytes, then calls upload.
 * Listed materials can be opened in a preview dialog, which downloads them through the repository
 * and renders an image or PDF pages, or deleted after a confirm dialog driven by deleteTarget.
 * Review submission takes company fields from the passed-in form and reloads afterwards; the
 * appeal form shows only while the certification state is rejected.
 */
package com.garvolix.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.Graph
import com.garvolix.app.data.AppException
import com.garvolix.app.data.CertMaterialView
import com.garvolix.app.data.EnterpriseCopy
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.LoadingIndicator
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.components.SubpageHeader
import com.garvolix.app.ui.theme.LocalGarvoLixPalette
import java.io.File
import okio.buffer
import okio.source

/**
 * 认证材料与申诉：选择类型并用系统选择器上传材料，预览、删除材料，带材料提交人工审核（企业名称与
 * 信用代码取自「企业认证」表单 [form]），驳回后提交申诉并查看我的申诉。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EnterpriseReviewScreen(onBack: () -> Unit, form: EnterpriseAuthState) {
    // Only the repository goes into the factory. The form values reach the view model later, as
    // arguments to submitReview.
    val vm: EnterpriseReviewViewModel = viewModel(
        factory = viewModelFactory { initializer { EnterpriseReviewViewModel(Graph.agreementRepo) } },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val p = LocalGarvoLixPalette.current
    val context = LocalContext.current

    // Keyed on Unit, so load runs once when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // The system picker hands back the chosen file; the view model checks its size and uploads it.
    // At most one byte past the size limit is read, and a file that can't be read arrives empty.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val resolver = context.contentResolver
            // The name comes from the provider's DISPLAY_NAME column. When the query returns null
            // or no row, the URI's last path segment is used, or an empty string if there is none.
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
            val bytes = runCatching {
                // okio's request returns false at end of stream but keeps what it buffered, so a
                // file under the limit comes through whole. A larger file yields exactly
                // MAX_MATERIAL_BYTES + 1 bytes rather than its full contents.
                resolver.openInputStream(uri)?.source()?.buffer()?.use { it.request(EnterpriseReviewViewModel.MAX_MATERIAL_BYTES + 1L); it.buffer.readByteArray() }
            }.getOrNull() ?: ByteArray(0)
            // The kind is read from the view model's current state when the picker returns. The
            // MIME type is empty when the resolver reports none.
            vm.upload(vm.state.value.uploadKind, name, resolver.getType(uri).orEmpty(), bytes)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(p.bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SubpageHeader("认证材料与申诉", onBack)
        HintPanel(EnterpriseCopy.REVIEW_NOTICE)
        // The indicator shows above the cards rather than replacing them, so the cards still
        // render while loading.
        if (state.loading) LoadingIndicator()
        state.actionError?.let { HintPanel(it, isWarning = true) }
        state.message?.let { Text(it, color = p.pineGreen, style = MaterialTheme.typography.bodyMedium) }
        // cert is null when me, its enterprise or its certification is absent. Both the status
        // line and the appeal form depend on it.
        val cert = state.me?.enterprise?.certification
        cert?.let {
            Text("认证状态：" + EnterpriseCopy.certStateLabel(it.state, it.mock, it.reviewLevel, it.thirdPartyVerified, it.verificationLabel), fontWeight = FontWeight.Bold)
        }

        PaperCard {
            Text("上传认证材料（PDF/PNG/JPEG，不超过 5MB）", fontWeight = FontWeight.Bold, color = p.ink)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                EnterpriseReviewViewModel.MATERIAL_KINDS.forEach { kind ->
                    FilterChip(
                        selected = state.uploadKind == kind,
                        onClick = { vm.set { it.copy(uploadKind = kind) } },
                        label = { Text(EnterpriseCopy.materialKindLabel(kind)) },
                    )
                }
            }
            // launch passes a wildcard type, so the picker offers every file type; nothing on this
            // screen limits the choice to the types named in the heading.
            SecondaryPaperButton(
                if (state.uploading) "上传中…" else "选择文件并上传",
                onClick = { picker.launch("*/*") },
                enabled = !state.uploading,
            )
        }

        PaperCard {
            Text("已上传材料", fontWeight = FontWeight.Bold, color = p.ink)
            state.materialsError?.let { HintPanel(it, isWarning = true) }
            // The empty notice and the rows never show together; materialsError, if set, appears
            // above either.
            if (state.materials.isEmpty()) Text("暂无材料", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
            state.materials.forEach { m ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${EnterpriseCopy.materialKindLabel(m.kind)} · ${m.originalName}", Modifier.weight(1f), color = p.ink)
                    // Setting previewTarget opens MaterialPreviewDialog at the end of the screen,
                    // and setting deleteTarget opens the delete confirmation.
                    TextButton(onClick = { vm.set { it.copy(previewTarget = m) } }) { Text("预览") }
                    TextButton(onClick = { vm.set { it.copy(deleteTarget = m) } }) { Text("删除") }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox only stores declarationAccepted. The submit button's enabled state
                // ignores it.
                Checkbox(state.declarationAccepted, { v -> vm.set { it.copy(declarationAccepted = v) } })
                Text("材料真实性声明：以上材料真实、有效，由我本人提交", style = MaterialTheme.typography.bodySmall)
            }
            // The trailing lambda is handed to submitReview as a callback, and here it calls load
            // so the status and lists can refresh.
            PrimarySealButton(
                if (state.submitting) "提交中…" else "带材料提交人工审核",
                onClick = { vm.submitReview(form.companyName, form.uscc, form.legalRepName, form.authorizedSignerName) { vm.load() } },
                enabled = !state.submitting,
            )
        }

        PaperCard {
            Text("认证申诉", fontWeight = FontWeight.Bold, color = p.ink)
            // Only the exact string rejected opens the appeal form; a null cert or any other state
            // shows the notice. The history below lists appeals in every state.
            if (cert?.state == "rejected") {
                OutlinedTextField(
                    state.appealReason,
                    { v -> vm.set { it.copy(appealReason = v) } },
                    label = { Text("申诉理由") },
                    modifier = Modifier.fillMaxWidth(),
                )
                SecondaryPaperButton(if (state.appealBusy) "提交中…" else "提交申诉", onClick = vm::submitAppeal, enabled = !state.appealBusy)
            } else {
                Text("仅人工审核驳回后可提交申诉", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
            }
            // The review note is appended after a separator only when it is non-null.
            state.appeals.forEach { a ->
                Text(
                    "${EnterpriseCopy.appealStatusLabel(a.status)} · ${a.reason}" + (a.reviewNote?.let { " · $it" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // The dialog shows while deleteTarget is set. Dismissing clears it, and confirming calls
    // deleteMaterial with no argument.
    state.deleteTarget?.let { m ->
        AlertDialog(
            onDismissRequest = { vm.set { it.copy(deleteTarget = null) } },
            confirmButton = { TextButton(onClick = vm::deleteMaterial) { Text("确认删除") } },
            dismissButton = { TextButton(onClick = { vm.set { it.copy(deleteTarget = null) } }) { Text("取消") } },
            title = { Text("删除认证材料") },
            text = { Text("${EnterpriseCopy.materialKindLabel(m.kind)} · ${m.originalName}") },
        )
    }

    // Closing clears previewTarget, which removes the dialog from composition and cancels its
    // loading effect.
    state.previewTarget?.let { m -> MaterialPreviewDialog(m, context) { vm.set { it.copy(previewTarget = null) } } }
}

/** Loads [material] from the server and shows it: an image as it is, a PDF page by page. */
@Composable
private fun MaterialPreviewDialog(material: CertMaterialView, context: Context, onClose: () -> Unit) {
    // All preview state is remembered with material as the key, so opening a different material
    // resets the loading flag, error, image and page counters.
    val loading = remember(material) { mutableStateOf(true) }
    val error = remember(material) { mutableStateOf<String?>(null) }
    val image = remember(material) { mutableStateOf<Bitmap?>(null) }
    val pdfPages = remember(material) { mutableIntStateOf(0) }
    val pdfPage = remember(material) { mutableIntStateOf(0) }
    // The file is fetched once; a PDF is then rendered again for each page the pager turns to.
    LaunchedEffect(material) {
        // certMaterialBytes returns a Result. On success the file is rendered; on failure an error
        // text is set.
        Graph.agreementRepo.certMaterialBytes(material.id).onSuccess { bytes ->
            val pdf = if (material.mimeType == "application/pdf") File(context.cacheDir, "material-preview.pdf").apply { writeBytes(bytes) } else null
            // snapshotFlow emits the current page first, so page 0 renders at once. collect never
            // returns, so the coroutine lives until the dialog leaves composition or material
            // changes.
            snapshotFlow { pdfPage.intValue }.collect { page ->
                image.value = runCatching {
                    // decodeByteArray returns null for data it can't decode, and any thrown
                    // exception also becomes a null image through runCatching.
                    if (pdf != null) renderPdfPage(pdf, page, pdfPages) else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }.getOrNull()
                // A null image sets the error text. loading turns off after the first render
                // attempt whether or not it succeeded.
                if (image.value == null) error.value = "无法在本机预览该材料"
                loading.value = false
            }
        }.onFailure { e ->
            error.value = (e as? AppException)?.message ?: "材料加载失败"
            loading.value = false
        }
    }
    // Tapping outside the dialog or pressing back calls the same onClose that the content
    // receives.
    Dialog(onDismissRequest = onClose) {
        Surface(shape = MaterialTheme.shapes.medium, color = LocalGarvoLixPalette.current.surface) {
            // The holders are passed rather than their values, so any write to pdfPage made in the
            // content is picked up by the snapshotFlow above and that page is rendered.
            MaterialPreviewContent(material, LocalGarvoLixPalette.current, onClose, loading, error, image, pdfPages, pdfPage)
        }
    }
}

/** Renders page [page] of the PDF [file] and sets [pages] to its page count. */
private fun renderPdfPage(file: File, page: Int, pages: MutableIntState): Bitmap =
    // The descriptor is closed by its own use, also when PdfRenderer refuses the file.
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            pages.intValue = renderer.pageCount
            // pageCount is stored before the page is opened, so the count is known even when
            // openPage throws for an index outside 0 until pageCount. The caller's runCatching
            // turns that exception into a null image.
            renderer.openPage(page).use { pg ->
                Bitmap.createBitmap(pg.width * 2, pg.height * 2, Bitmap.Config.ARGB_8888).also {
                    // The bitmap is twice the page size in each direction, so a 600 by 800 page
                    // gives a 1200 by 1600 bitmap. A new ARGB_8888 bitmap starts transparent, so
                    // it is filled white before the page is drawn.
                    it.eraseColor(Color.WHITE)
                    pg.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }
