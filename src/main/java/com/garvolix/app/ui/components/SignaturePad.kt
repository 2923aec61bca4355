/*
 * Captures a finger-drawn signature: SignaturePad shows a framed white box whose canvas turns drag
 * gestures into point lists kept in SignaturePadState and redraws them as rounded strokes whenever
 * those lists change. The state holds finished strokes and the stroke in progress separately, and
 * the end or cancel of a drag moves the latter into the former. The box writes its pixel size into
 * the state, and exportPngBase64 needs that size before it can render the same strokes onto a
 * white PNG returned as base64. clear() empties both lists, which brings the placeholder hint
 * back.
 */
package com.garvolix.app.ui.components

import android.graphics.Bitmap
import android.graphics.Paint
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garvolix.app.ui.theme.LocalGarvoLixPalette
import java.io.ByteArrayOutputStream

/**
 * Strokes of a signature pad, in pixels of the pad's canvas. hasInk is true once any point has been
 * drawn.
 */
class SignaturePadState {
    /**
     * Finished strokes, each a list of points in drag order; adding to this snapshot list makes
     * the canvas and the hint recompose.
     */
    val strokes = mutableStateListOf<List<Offset>>()
    /**
     * The stroke being drawn, which is replaced with a new list on each move rather than changed
     * in place, because only the assignment notifies Compose.
     */
    var currentStroke by mutableStateOf(emptyList<Offset>())
    /**
     * Plain field, not Compose state, set from the box's onSizeChanged; it stays Zero until the
     * box is measured, so export returns null before layout.
     */
    var sizePx = IntSize.Zero
    /**
     * A single tap counts as ink, because onDragStart already stores the first point.
     */
    val hasInk: Boolean get() = strokes.isNotEmpty() || currentStroke.isNotEmpty()

    /**
     * Leaves sizePx as it is, so an export after clearing and redrawing still has a size.
     */
    fun clear() {
        strokes.clear()
        currentStroke = emptyList()
    }

    /** The strokes as a PNG the size of the canvas, in base64; null with no ink or no size yet. */
    fun exportPngBase64(): String? {
        // Without ink or with a zero size there is nothing to draw and no bitmap can be created.
        if (!hasInk || sizePx.width <= 0 || sizePx.height <= 0) return null
        val bitmap = Bitmap.createBitmap(sizePx.width, sizePx.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.WHITE)
        // Same ink, width and round ends as the pad draws on screen.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF1F1A13.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 6f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        (strokes + listOf(currentStroke)).forEach { pts ->
            if (pts.size == 1) canvas.drawPoint(pts[0].x, pts[0].y, paint)
            // A one-point stroke gets a dot from drawPoint on the line above, and longer strokes
            // are drawn as joined segments (3 points give 2 lines); the empty currentStroke draws
            // nothing.
            for (i in 1 until pts.size) {
                canvas.drawLine(pts[i - 1].x, pts[i - 1].y, pts[i].x, pts[i].y, paint)
            }
        }
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP gives one string with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}

/** 手写签名板：Compose Canvas 自绘，手指即笔 */
@Composable
fun rememberSignaturePadState(): SignaturePadState = remember { SignaturePadState() }

@Composable
fun SignaturePad(
    state: SignaturePadState,
    signerLabel: String,
    modifier: Modifier = Modifier,
) {
    val p = LocalGarvoLixPalette.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(p.surface2)
            .border(1.dp, p.border, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("手写签名：$signerLabel", style = MaterialTheme.typography.titleSmall, color = p.inkSoft)
            // remember(state) keeps the same lambda across recompositions as long as the state
            // object stays the same.
            TextButton(onClick = remember(state) { { state.clear() } }) {
                Text("清除重写", color = p.sealRed)
            }
        }
        // The canvas fills this box, so the size recorded here matches the canvas coordinates of
        // the points and the export bitmap has the same size as the pad.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(156.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .border(1.dp, p.borderStrong.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
                .onSizeChanged(remember(state) { { size -> state.sizePx = size } })
                .testTag("signature-canvas"),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reads snapshot state, so the hint hides on the first touch and returns after
            // clear().
            if (!state.hasInk) {
                Text(
                    "请在此处用手指手写签名",
                    color = Color(0xFF9C907D),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // Remembered per state, so pointerInput(Unit) gets one gesture handler that is not
            // restarted on recomposition.
            val dragBlock: suspend PointerInputScope.() -> Unit = remember(state) {
                {
                    detectDragGestures(
                        onDragStart = { offset -> state.currentStroke = listOf(offset) },
                        onDragEnd = {
                            if (state.currentStroke.isNotEmpty()) {
                                // Ending a drag moves the stroke into the finished list; the check
                                // skips an empty stroke.
                                state.strokes.add(state.currentStroke); state.currentStroke = emptyList()
                            }
                        },
                        onDragCancel = {
                            if (state.currentStroke.isNotEmpty()) {
                                // A cancelled drag keeps what was drawn, the same way a normal end
                                // does.
                                state.strokes.add(state.currentStroke); state.currentStroke = emptyList()
                            }
                        },
                    ) { change, _ ->
                        change.consume()
                        // Each move builds a new list one point longer and assigns it, which
                        // triggers a redraw; the consume above keeps parent containers from also
                        // handling the drag.
                        state.currentStroke = state.currentStroke + change.position
                    }
                }
            }
            val onDraw: DrawScope.() -> Unit = remember(state) {
                {
                    // Same ink as the export paint, so the screen and the PNG match.
                    val ink = Color(0xFF1F1A13)
                    (state.strokes + listOf(state.currentStroke)).forEach { pts ->
                        if (pts.size > 1) {
                            // Joins the points with a single path so that the round joins render
                            // smoothly.
                            val path = Path().apply {
                                moveTo(pts.first().x, pts.first().y)
                                for (i in 1 until pts.size) lineTo(pts[i].x, pts[i].y)
                            }
                            drawPath(
                                path = path,
                                color = ink,
                                style = Stroke(
                                    width = 6f,
                                    cap = StrokeCap.Round,
                                    join = StrokeJoin.Round,
                                ),
                            )
                        } else if (pts.size == 1) {
                            // A radius of 3 equals half of the stroke width of 6, matching the dot
                            // that the export draws with a round cap.
                            drawCircle(ink, radius = 3f, center = pts.first())
                        }
                    }
                }
            }
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit, dragBlock),
                onDraw = onDraw,
            )
        }
    }
}
