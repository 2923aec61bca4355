/*
 * Shared Compose building blocks for the app's screens: cards, hint panels, buttons, status
 * badges, headers, a completion banner, and loading, empty and error states, all coloured from the
 * palette that LocalGarvoLixPalette holds at composition time. Several components accept alternate
 * names for the same input. String aliases default to one another in a chain, so the last one
 * given wins, and boolean aliases are OR'd together. Components build on one another: ErrorBox
 * uses HintPanel and SecondaryPaperButton, EmptyBox uses PaperCard and PrimarySealButton, and both
 * headers use BackNavigationIcon. ReadAloudSegment also reads LocalTtsController and shows its
 * button only when that controller is present and enabled.
 */
package com.garvolix.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.ReceiptStatus
import com.garvolix.app.ui.theme.GarvoLixPalette
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

/**
 * Square seal tile of the given size. Clip, fill and border all use the same 9dp rounded shape, so
 * the soft fill stays inside the rounded corners and the 1.8dp outline follows them.
 */
@Composable
fun CinnabarSealMark(
    text: String = "签",
    size: Dp = 36.dp,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGarvoLixPalette.current
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(9.dp))
            .background(palette.sealRedSoft)
            .border(1.8.dp, palette.sealRed, RoundedCornerShape(9.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = palette.sealRed,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold),
        )
    }
}

/**
 * Full-width rounded card that lays its content out in a padded Column with 8dp between children.
 * The flag parameters only choose the fill, the border colour and the shadow.
 */
@Composable
fun PaperCard(
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    onClick: (() -> Unit)? = null,
    // Other names callers give the highlight; isWarn draws a warning card, muted and soft a
    // quieter fill, elevated a shadow.
    emphasis: Boolean = false,
    emphasized: Boolean = false,
    accent: Boolean = false,
    sealed: Boolean = false,
    isWarn: Boolean = false,
    muted: Boolean = false,
    soft: Boolean = false,
    elevated: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = LocalGarvoLixPalette.current
    // Any of the five highlight aliases makes the card highlighted, so sealed = true alone behaves
    // exactly like highlighted = true.
    val highlighted = highlighted || emphasis || emphasized || accent || sealed
    // Branch order sets precedence: isWarn beats highlighted, which beats muted or soft. A card
    // with both isWarn and highlighted gets the sealRedSoft fill, and one with both highlighted
    // and muted gets surface2.
    val bg = when {
        isWarn -> palette.sealRedSoft
        highlighted -> palette.surface2
        muted || soft -> palette.hintBg
        else -> palette.surface
    }
    // A highlighted or warning card gets a translucent seal-red border at 45% alpha instead of the
    // plain border colour.
    val borderColor =
        if (highlighted || isWarn) palette.sealRed.copy(alpha = 0.45f) else palette.border

    // Order matters here. The shadow comes before clip so it is drawn outside the clipped area,
    // clip comes before background so the fill takes the 16dp corners, and the border is drawn
    // last, over the fill.
    val base = modifier
        .fillMaxWidth()
        .shadow(if (elevated) 3.dp else 0.dp, RoundedCornerShape(16.dp))
        .clip(RoundedCornerShape(16.dp))
        .background(bg)
        .border(1.dp, borderColor, RoundedCornerShape(16.dp))

    // clickable is added before padding, so the whole card, padding included, receives touches and
    // shows the ripple. With a null onClick the card does not respond to clicks.
    val clickableMod = if (onClick != null) {
        base.clickable(onClick = onClick)
    } else {
        base
    }

    Column(
        modifier = clickableMod.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/** A card drawn with the given palette. */
@Composable
fun PaperCard(palette: GarvoLixPalette, content: @Composable ColumnScope.() -> Unit) {
    // The content is composed inside the provider, so this card and any palette-reading component
    // in its content use the supplied palette instead of the ambient one.
    CompositionLocalProvider(LocalGarvoLixPalette provides palette) { PaperCard(content = content) }
}

/**
 * Full-width hint strip with 12dp rounded corners on the hintBg fill, with an optional coloured
 * lead bar before the text.
 */
@Composable
fun HintPanel(
    text: String = "",
    isWarning: Boolean = false,
    modifier: Modifier = Modifier,
    // Other names callers give the text and the warning flag; warm draws the hint in amber, leadDot
    // gives a plain hint the lead bar.
    message: String = text,
    title: String = message,
    warning: Boolean = false,
    isWarn: Boolean = false,
    isError: Boolean = false,
    error: Boolean = false,
    isCritical: Boolean = false,
    severe: Boolean = false,
    validation: Boolean = false,
    emphasize: Boolean = false,
    warm: Boolean = false,
    leadDot: Boolean = false,
) {
    val palette = LocalGarvoLixPalette.current
    // The text aliases chain by default (title from message, message from text), so the last one
    // given wins: HintPanel(text = "a", message = "b") shows "b".
    val text = title
    // Any of the nine warning aliases makes this a warning. warm is kept separate and is not
    // folded in.
    val isWarning = isWarning || warning || isWarn || isError || error || isCritical || severe ||
        validation || emphasize
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(palette.hintBg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Only warnings, warm and leadDot hints get the 3x18dp bar and its 8dp gap before the text.
        if (isWarning || warm || leadDot) {
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(18.dp)
                    .background(
                        if (warm) palette.amber else palette.sealRed,
                        RoundedCornerShape(2.dp),
                    ),
            )
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) gives the text whatever width remains after the bar, so long hints wrap
        // inside the row.
        Text(
            text = text,
            color = when {
                // warm is checked before isWarning, both here and for the bar colour. A hint that
                // is both warm and a warning therefore gets amber text and an amber bar, not seal
                // red.
                warm -> palette.amber
                isWarning -> palette.sealRedDark
                else -> palette.inkSoft
            },
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Renders a text segment with an optional read-aloud button on its right (if TTS enabled).
 */
@Composable
fun ReadAloudSegment(
    segmentId: String = "",
    textToRead: String = "",
    modifier: Modifier = Modifier,
    // Other names callers give the segment id and the text to read.
    segmentKey: String = segmentId,
    text: String = textToRead,
    readText: String = text,
    content: @Composable () -> Unit,
) {
    // segmentKey defaults to segmentId, and readText defaults to text, which defaults to
    // textToRead. For both the id and the spoken text, the last alias given wins.
    val segmentId = segmentKey
    val textToRead = readText
    val tts = LocalTtsController.current
    val palette = LocalGarvoLixPalette.current
    // With no TTS controller, tts?.speakingId is null and cannot equal a String id, so active is
    // false. It is true only while the controller reports this segment's id as its speakingId.
    val active = tts?.speakingId == segmentId

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the content take all the width not used by the 8dp gap and the 48dp
        // button.
        Box(Modifier.weight(1f)) {
            content()
        }
        // The gap and the button are emitted only when a controller exists and reports isEnabled.
        // Otherwise the content fills the row alone.
        if (tts != null && tts.isEnabled) {
            Spacer(Modifier.width(8.dp))
            // The same click calls speak with this segment's id and text whether or not the
            // segment is active. Only the fill, border, glyph and spoken description switch on
            // active.
            Surface(
                modifier = Modifier
                    .size(48.dp)
                    .clickable { tts.speak(segmentId, textToRead) }
                    .semantics {
                        contentDescription = if (active) "停止朗读" else "朗读这段文字"
                    },
                shape = CircleShape,
                color = if (active) palette.sealRed else palette.surface2,
                border = BorderStroke(1.dp, if (active) palette.sealRed else palette.border),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = if (active) "停" else "读",
                        color = if (active) palette.onSeal else palette.inkSoft,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * Status badge; never shows raw enum directly; maps to friendly labels.
 */
@Composable
fun StatusBadge(raw: String, modifier: Modifier = Modifier) {
    val palette = LocalGarvoLixPalette.current
    // The raw string goes through ReceiptStatus.of, and only status.label is displayed, both as
    // the text and inside the accessibility description.
    val status = ReceiptStatus.of(raw)

    // This when has no else branch, so it must name every ReceiptStatus, and a new status needs a
    // colour pair here. COMPLETED is green, the confirmed, signed and sealed stages are amber, the
    // invited, pending and reviewing ones are dark seal red, the returned, declined, expired and
    // withdrawn ones are seal red, and DRAFT is neutral.
    val (bg, fg) = when (status) {
        ReceiptStatus.COMPLETED -> palette.pineGreenSoft to palette.pineGreen
        ReceiptStatus.INITIATOR_CONFIRMED,
        ReceiptStatus.GUEST_CONFIRMED,
        ReceiptStatus.LEGAL_SIGNED,
        ReceiptStatus.SEALED -> palette.amberSoft to palette.amber
        ReceiptStatus.INVITED,
        ReceiptStatus.PENDING_APPROVAL,
        ReceiptStatus.PENDING_LEGAL_SIGN,
        ReceiptStatus.REVIEWING -> palette.sealRedSoft to palette.sealRedDark
        ReceiptStatus.RETURNED,
        ReceiptStatus.DECLINED,
        ReceiptStatus.EXPIRED,
        ReceiptStatus.WITHDRAWN -> palette.sealRedSoft to palette.sealRed
        ReceiptStatus.DRAFT -> palette.surface2 to palette.inkMuted
    }

    // The 999dp corner radius is larger than half the badge height, so the shape renders as a
    // pill. The border reuses the text colour at 25% alpha, and maxLines 1 with an ellipsis keeps
    // long labels on one line.
    Text(
        text = status.label,
        color = fg,
        style = MaterialTheme.typography.labelMedium,
        modifier = modifier
            .semantics { contentDescription = "状态：${status.label}" }
            .background(bg, RoundedCornerShape(999.dp))
            .border(1.dp, fg.copy(alpha = 0.25f), RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun PrimarySealButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    // Other names callers give the text.
    label: String = text,
    title: String = label,
) {
    // title defaults to label, which defaults to text, so the last alias given is the one shown.
    val text = title
    val palette = LocalGarvoLixPalette.current
    // The button is full width and 50dp high. When enabled is false, the seal colours give way to
    // surface3 and inkMuted.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = palette.sealRed,
            contentColor = palette.onSeal,
            disabledContainerColor = palette.surface3,
            disabledContentColor = palette.inkMuted,
        ),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun SecondaryPaperButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle? = null,
    // Other names callers give the text and its style.
    label: String = text,
    labelStyle: TextStyle? = textStyle,
) {
    // label wins over text and labelStyle over textStyle. When no style is given at all, the text
    // falls back to labelLarge.
    val text = label
    val textStyle = labelStyle
    val palette = LocalGarvoLixPalette.current
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, palette.borderStrong.copy(alpha = 0.65f)),
    ) {
        Text(
            text,
            color = palette.ink,
            style = textStyle ?: MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
fun FieldRow(label: String, value: String) {
    val palette = LocalGarvoLixPalette.current
    // SpaceBetween pins the label to the left and the value to the right. The 12dp spacer keeps a
    // minimum gap between them when both are long.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = palette.inkMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            value,
            color = palette.ink,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
        )
    }
}

@Composable
fun CompletedStampBanner(
    title: String,
    subtitle: String,
    sealText: String = "已存证",
    modifier: Modifier = Modifier,
) {
    val palette = LocalGarvoLixPalette.current
    // Green-tinted banner. The title-and-subtitle column takes the remaining width through
    // weight(1f), and the 64dp stamp sits at the right after a 12dp gap.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(palette.pineGreenSoft)
            .border(1.2.dp, palette.pineGreen.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                title,
                color = palette.pineGreen,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                subtitle,
                color = palette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(12.dp))
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(2.dp, palette.sealRed, RoundedCornerShape(12.dp))
                .background(palette.sealRedSoft),
            contentAlignment = Alignment.Center,
        ) {
            // The Canvas draws a second rounded outline inside the 2dp border, centred with a 4dp
            // margin on each side of the 56dp canvas. Its corner radius and stroke width are in
            // pixels, not dp, so their on-screen size varies with screen density. The stamp text
            // is drawn over it.
            Canvas(modifier = Modifier.size(56.dp)) {
                drawRoundRect(
                    color = palette.sealRed,
                    cornerRadius = CornerRadius(12f, 12f),
                    style = Stroke(width = 2f),
                )
            }
            Text(
                sealText,
                color = palette.sealRed,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.ExtraBold),
            )
        }
    }
}

@Composable
fun ErrorBox(
    message: String = "",
    onRetry: (() -> Unit)? = null,
    text: String = message,
    onDismiss: (() -> Unit)? = null,
) {
    // text defaults to message, so passing either one shows it. If both are given, text wins.
    val message = text
    val palette = LocalGarvoLixPalette.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The message is prefixed and shown as a warning hint. A retry button, when given, appears
        // before a dismiss button.
        HintPanel("发生了什么：$message", isWarning = true)
        // Without a retry or dismiss handler, only the message is shown.
        if (onRetry != null) {
            SecondaryPaperButton("重试", onRetry)
        }
        if (onDismiss != null) {
            SecondaryPaperButton("关闭", onDismiss)
        }
    }
}

@Composable
fun EmptyBox(text: String, action: String? = null, onAction: (() -> Unit)? = null) {
    val palette = LocalGarvoLixPalette.current
    // The card has no click handler and the default look. The action button appears only when both
    // the label and the handler are non-null, so a label without a handler shows nothing.
    PaperCard {
        Text(
            text,
            color = palette.inkSoft,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (action != null && onAction != null) {
            PrimarySealButton(action, onAction)
        }
    }
}

/** Back arrow for a top bar's navigation icon. */
@Composable
fun BackNavigationIcon(onBack: () -> Unit) {
    // The arrow is auto-mirrored, so it flips direction in right-to-left layouts.
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

/** Header of a subpage: back arrow, then the title. */
@Composable
fun SubpageHeader(title: String, onBack: () -> Unit) {
    val palette = LocalGarvoLixPalette.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        BackNavigationIcon(onBack)
        Text(title, color = palette.ink, style = MaterialTheme.typography.titleLarge)
    }
}

/** Header of a role's entry page: back arrow, title over subtitle, then the trailing content. */
@Composable
fun RoleEntryHeader(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    val palette = LocalGarvoLixPalette.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        BackNavigationIcon(onBack)
        // The weighted title column fills the space between the back arrow and the trailing
        // content, which pushes the trailing content to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = palette.ink, style = MaterialTheme.typography.titleLarge)
            Text(subtitle, color = palette.inkMuted, style = MaterialTheme.typography.bodySmall)
        }
        trailing()
    }
}

/** Centred spinner in the seal colour, for a list or page still loading. */
@Composable
fun LoadingIndicator(palette: GarvoLixPalette = LocalGarvoLixPalette.current) {
    // A full-width box with 24dp padding centres the spinner. The palette parameter lets a caller
    // override the ambient palette for this one indicator.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = palette.sealRed)
    }
}
