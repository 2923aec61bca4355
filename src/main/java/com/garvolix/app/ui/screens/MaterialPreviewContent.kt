/*
 * Builds the body of the preview dialog for one certification material: a title with the material
 * kind, a line with the file name and formatted size, then a spinner, an error panel or the
 * rendered bitmap, and finally a close button. All display state comes in as hoisted Compose state
 * owned by the caller. This composable reads loading, error, image and pdfPages, and it writes
 * only pdfPage, through the page buttons. Producing the bitmap for the current page is left to
 * whoever owns that state.
 */
package com.garvolix.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garvolix.app.data.CertMaterialView
import com.garvolix.app.data.EnterpriseCopy
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette
import java.util.Locale

@Composable
internal fun MaterialPreviewContent(
    material: CertMaterialView,
    palette: GarvoLixPalette,
    onClose: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    image: MutableState<Bitmap?>,
    pdfPages: MutableIntState,
    pdfPage: MutableIntState,
) {
    Column(
        modifier = Modifier
            .padding(16.dp)
            .testTag("enterprise-review-preview-dialog"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "材料预览（${EnterpriseCopy.materialKindLabel(material.kind)}）",
            style = MaterialTheme.typography.titleMedium,
            color = palette.ink,
        )
        Text(
            text = "${material.originalName} · ${sizeText(material.sizeBytes)} · 仅供平台人工审核（非第三方核验；本机预览不改状态）",
            style = MaterialTheme.typography.bodySmall,
            color = palette.inkMuted,
        )
        // The branch order sets priority. Loading hides any error or image, and an error hides a
        // bitmap that is still set. If none of the three applies, nothing appears between the meta
        // line and the close button.
        when {
            loading.value -> CircularProgressIndicator(
                modifier = Modifier.testTag("enterprise-review-preview-loading"),
                color = palette.sealRed,
            )
            error.value != null -> HintPanel(error.value!!, isError = true)
            image.value != null -> {
                // The state is read once into a local, so the non-null value passed to Image is
                // the one that was just checked.
                val bitmap = image.value!!
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "认证材料预览图",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 430.dp)
                        .testTag("enterprise-review-preview-image"),
                    contentScale = ContentScale.Fit,
                )
                // The pager appears only for multi-page documents. With pdfPages 3 and pdfPage 0,
                // the label reads 1/3 and the previous button is disabled. pdfPage is zero-based,
                // so one is added for display.
                if (pdfPages.intValue > 1) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(
                            onClick = {
                                if (pdfPage.intValue > 0) pdfPage.intValue -= 1
                            },
                            enabled = pdfPage.intValue > 0,
                        ) { Text("上一页") }
                        Text(
                            "第 ${pdfPage.intValue + 1}/${pdfPages.intValue} 页（App 内渲染）",
                            style = MaterialTheme.typography.bodySmall,
                            color = palette.inkMuted,
                        )
                        TextButton(
                            onClick = {
                                if (pdfPage.intValue < pdfPages.intValue - 1) {
                                    pdfPage.intValue += 1
                                }
                            },
                            enabled = pdfPage.intValue < pdfPages.intValue - 1,
                        ) { Text("下一页") }
                    }
                } else if (pdfPages.intValue == 1) {
                    Text(
                        text = "PDF 第 1/1 页（App 内渲染；未接第三方核验）",
                        style = MaterialTheme.typography.bodySmall,
                        color = palette.inkMuted,
                    )
                }
            }
        }
        SecondaryPaperButton(
            text = "关闭",
            onClick = onClose,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** 1536 → "1.5KB"; below 1 KiB in bytes, from 1 MiB in MB. */
private fun sizeText(bytes: Long): String = when {
    // Here 1023 gives "1023B", and a negative size also lands in this branch, so -5 gives "-5B".
    // Locale.ROOT keeps the decimal separator a dot on every device locale.
    bytes < 1024 -> "${bytes}B"
    // Values are rounded to one decimal, so 1048575 bytes gives "1024.0KB", while 1048576 moves to
    // the next branch and gives "1.0MB".
    bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.1fKB", bytes / 1024.0)
    else -> String.format(Locale.ROOT, "%.1fMB", bytes / (1024.0 * 1024.0))
}
